// Stand-in for the Python plug-in's PSI helpers: the element at an offset of a file.
package com.jetbrains.python.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class PyUtil {
  private PyUtil() {}

  /** The element at the offset, or the one just before it when the offset is past an element's end. */
  public static PsiElement findElementAtOffset(PsiFile file, int offset) {
    PsiElement element = file.findElementAt(offset);
    if (element == null && offset > 0) element = file.findElementAt(offset - 1);
    return element;
  }
}
