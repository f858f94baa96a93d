// Stand-in for the host's IDE view: the directories selected in a view, where new files go.
package com.intellij.ide;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

public interface IdeView {
  default void selectElement(PsiElement element) {}
  PsiDirectory[] getDirectories();
  PsiDirectory getOrChooseDirectory();
}
