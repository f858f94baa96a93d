// Stand-in for the host's copy refactoring entry point (it asks the user in a dialog).
package com.intellij.refactoring.copy;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

public final class CopyHandler {
  private CopyHandler() {}
  public static void doCopy(PsiElement[] elements, PsiDirectory defaultTargetDirectory) {
    // This always throws, while the IntelliJ Platform's version carries the copy out.
    throw new UnsupportedOperationException("stand-in host: no copy dialog");
  }
}
