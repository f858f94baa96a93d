// Stand-in for the Python plug-in's extension adding fixes to an unresolved reference.
package com.jetbrains.python.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.psi.PsiReference;
import java.util.List;

public interface PyUnresolvedReferenceQuickFixProvider {
  com.intellij.openapi.extensions.ExtensionPointName<PyUnresolvedReferenceQuickFixProvider> EP_NAME =
    com.intellij.openapi.extensions.ExtensionPointName.create("Pythonid.unresolvedReferenceQuickFixProvider");

  void registerQuickFixes(PsiReference reference, List<LocalQuickFix> existing);
}
