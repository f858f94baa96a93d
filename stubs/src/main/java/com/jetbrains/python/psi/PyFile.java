// Stand-in for the Python plug-in's Python file.
package com.jetbrains.python.psi;

import com.intellij.psi.PsiFile;
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner;

public interface PyFile extends PyElement, PsiFile, ScopeOwner, com.intellij.psi.PsiNamedElement {
  /** A file is named like its virtual file. */
  @Override
  default String getName() { return PsiFile.super.getName(); }
}
