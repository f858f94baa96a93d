// Stand-in for the host's PSI reference: a place in code that refers to an element.
package com.intellij.psi;

public interface PsiReference {
  PsiElement getElement();
  PsiElement resolve();
}
