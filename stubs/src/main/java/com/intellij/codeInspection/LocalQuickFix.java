// Stand-in for the host's quick fix of a problem in a file.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public interface LocalQuickFix {
  String getFamilyName();
  default String getName() { return getFamilyName(); }
  default boolean startInWriteAction() { return true; }
  default PsiElement getElementToMakeWritable(PsiFile currentFile) { return currentFile; }
  void applyFix(Project project, ProblemDescriptor descriptor);
}
