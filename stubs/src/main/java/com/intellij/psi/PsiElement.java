// Stand-in for the host's PSI element: a node of a file's syntax tree.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

public interface PsiElement {
  Project getProject();
  default PsiFile getContainingFile() { return null; }
  default TextRange getTextRange() { return null; }
  default String getText() { return null; }
  default com.intellij.lang.Language getLanguage() { return getContainingFile() == null || getContainingFile() == this ? com.intellij.lang.Language.ANY : getContainingFile().getLanguage(); }
  default PsiElement getFirstChild() { PsiElement[] children = getChildren(); return children.length == 0 ? null : children[0]; }
  default PsiElement[] getChildren() { return new PsiElement[0]; }
  default PsiElement getParent() { return null; }
}
