// Stand-in for the host's syntax tree node: a node of a file's parsed tree, under its PSI element.
package com.intellij.lang;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

/**
 * getTextRange defaults to null here; platform nodes always have one.
 */
public interface ASTNode {
  IElementType getElementType();
  String getText();
  PsiElement getPsi();
  /** The node's range in its file's text, or null. */
  default com.intellij.openapi.util.TextRange getTextRange() { return null; }
  /** The node above this one, or null at the top. */
  default ASTNode getTreeParent() { return null; }
  /** The first node under this one, or null. */
  default ASTNode getFirstChildNode() { return null; }
  /** The next node under the same parent, or null. */
  default ASTNode getTreeNext() { return null; }
}
