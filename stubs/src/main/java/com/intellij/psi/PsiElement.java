// Stand-in for the host's PSI element: a node of a file's syntax tree.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

public interface PsiElement {
  Project getProject();
  /**
   * Unlike the IntelliJ interface, where these methods are abstract and each element supplies its
   * own, this stub gives defaults: null text, range, parent and node, and no children.
   */
  default PsiFile getContainingFile() { return null; }
  default PsiManager getManager() { return PsiManager.getInstance(getProject()); }
  default TextRange getTextRange() { return null; }
  default String getText() { return null; }
  default int getTextOffset() { TextRange range = getTextRange(); return range == null ? 0 : range.getStartOffset(); }
  default com.intellij.lang.Language getLanguage() { return getContainingFile() == null || getContainingFile() == this ? com.intellij.lang.Language.ANY : getContainingFile().getLanguage(); }
  default PsiElement getFirstChild() { PsiElement[] children = getChildren(); return children.length == 0 ? null : children[0]; }
  default PsiElement[] getChildren() { return new PsiElement[0]; }
  default PsiElement getParent() { return null; }
  /** The element to go to when this one is chosen. */
  default PsiElement getNavigationElement() { return this; }
  default boolean isValid() { PsiFile f = getContainingFile(); return f == null || f == this || f.isValid(); }
  default int getTextLength() { String t = getText(); return t == null ? 0 : t.length(); }
  default com.intellij.lang.ASTNode getNode() { return null; }
  default void accept(PsiElementVisitor visitor) { visitor.visitElement(this); }
  default PsiElement getPrevSibling() {
    PsiElement p = getParent();
    if (p == null) return null;
    PsiElement[] c = p.getChildren();
    for (int i = 1; i < c.length; i++) if (c[i] == this) return c[i - 1];
    return null;
  }
  default PsiElement getNextSibling() {
    PsiElement p = getParent();
    if (p == null) return null;
    PsiElement[] c = p.getChildren();
    for (int i = 0; i < c.length - 1; i++) if (c[i] == this) return c[i + 1];
    return null;
  }
}
