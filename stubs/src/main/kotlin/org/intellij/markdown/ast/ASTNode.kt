// Stand-in for the markdown library's syntax tree node: a typed range of the parsed text.
package org.intellij.markdown.ast

import org.intellij.markdown.IElementType

interface ASTNode {
  val type: IElementType
  val startOffset: Int
  val endOffset: Int
  val parent: ASTNode?
  val children: List<ASTNode>
}
