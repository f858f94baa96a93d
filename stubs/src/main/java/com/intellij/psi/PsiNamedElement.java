// Stand-in for the host's PSI element that has a name.
package com.intellij.psi;

public interface PsiNamedElement extends PsiElement {
  String getName();
}
