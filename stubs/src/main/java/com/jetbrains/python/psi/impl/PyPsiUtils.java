// Stand-in for the Python plug-in's PSI helpers.
package com.jetbrains.python.psi.impl;

import com.intellij.psi.PsiElement;

public final class PyPsiUtils {
  /** The ancestor of the element (or the element) whose parent is the given parent, or null. */
  public static PsiElement getParentRightBefore(PsiElement element, PsiElement parent) {
    for (PsiElement e = element; e != null; e = e.getParent()) {
      if (e.getParent() == parent) return e;
    }
    return null;
  }

  /** The next sibling that is not blank text, or null. */
  public static PsiElement getNextNonWhitespaceSibling(PsiElement element) {
    for (PsiElement e = element.getNextSibling(); e != null; e = e.getNextSibling()) {
      String text = e.getText();
      if (text == null || !text.isBlank()) return e;
    }
    return null;
  }
}
