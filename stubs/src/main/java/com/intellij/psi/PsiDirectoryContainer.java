// Stand-in for the host's PSI element that stands for several directories (such as a package).
package com.intellij.psi;

public interface PsiDirectoryContainer extends PsiElement {
  PsiDirectory[] getDirectories();
}
