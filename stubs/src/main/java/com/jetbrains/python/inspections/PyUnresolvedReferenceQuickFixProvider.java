// Stand-in for the Python plug-in's extension adding fixes to an unresolved reference.
package com.jetbrains.python.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.psi.PsiReference;
import java.util.List;

public interface PyUnresolvedReferenceQuickFixProvider {
  void registerQuickFixes(PsiReference reference, List<LocalQuickFix> existing);
}
