// Stand-in for the host's smart pointer manager: here a pointer holds its element.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public final class SmartPointerManager {
  private static final SmartPointerManager INSTANCE = new SmartPointerManager();

  public static SmartPointerManager getInstance(Project project) { return INSTANCE; }

  /**
   * Keeps this very element; the platform's pointer finds the element again after the file
   * changes.
   */
  public <E extends PsiElement> SmartPsiElementPointer<E> createSmartPsiElementPointer(E element) { return () -> element; }
}
