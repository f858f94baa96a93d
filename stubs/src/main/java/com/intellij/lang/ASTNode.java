// Stand-in for the host's syntax tree node: a node of a file's parsed tree, under its PSI element.
package com.intellij.lang;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

public interface ASTNode {
  IElementType getElementType();
  String getText();
  PsiElement getPsi();
}
