// Stand-in for the host's pointer to a PSI element that survives changes of the file.
package com.intellij.psi;

public interface SmartPsiElementPointer<E extends PsiElement> {
  E getElement();
}
