// Stand-in for the markdown library's GitHub-flavoured markdown dialect.
package org.intellij.markdown.flavours.gfm

import org.intellij.markdown.flavours.MarkdownFlavourDescriptor

open class GFMFlavourDescriptor : MarkdownFlavourDescriptor
