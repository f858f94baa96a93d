// Stand-in for the markdown library's helpers over syntax tree nodes.
package org.intellij.markdown.ast

/** The part of [allFileText] that the node covers. */
fun ASTNode.getTextInNode(allFileText: CharSequence): CharSequence = allFileText.subSequence(startOffset, endOffset)
