// Stand-in for the markdown library's description of a markdown dialect.
package org.intellij.markdown.flavours

interface MarkdownFlavourDescriptor
