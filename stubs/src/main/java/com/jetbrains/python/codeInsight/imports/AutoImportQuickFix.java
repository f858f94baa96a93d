// Stand-in for the Python plug-in's quick fix importing an unresolved name from one of its candidates.
package com.jetbrains.python.codeInsight.imports;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.QualifiedName;
import com.jetbrains.python.psi.PyImportElement;
import java.util.ArrayList;
import java.util.List;

public class AutoImportQuickFix implements LocalQuickFix {
  private final PsiElement startElement;
  private final Class<?> referenceType;
  private final String nameToImport;
  private final boolean useQualifiedImport;
  private final List<ImportCandidateHolder> candidates = new ArrayList<>();

  public AutoImportQuickFix(PsiElement startElement, Class<?> referenceType, String nameToImport, boolean useQualifiedImport) {
    this.startElement = startElement;
    this.referenceType = referenceType;
    this.nameToImport = nameToImport;
    this.useQualifiedImport = useQualifiedImport;
  }

  public PsiElement getStartElement() { return startElement; }
  public Class<?> getReferenceType() { return referenceType; }
  public String getNameToImport() { return nameToImport; }
  public boolean isUseQualifiedImport() { return useQualifiedImport; }
  public List<ImportCandidateHolder> getCandidates() { return candidates; }

  public void addImport(PsiNamedElement importable, PsiFileSystemItem file, PyImportElement importElement, QualifiedName path, String asName) {
    candidates.add(new ImportCandidateHolder(importable, file, importElement, path, asName));
  }

  @Override public String getFamilyName() { return "Import"; }

  public String getText() { return "Import " + nameToImport; }

  protected ImportFromExistingAction createAction() {
    return new ImportFromExistingAction(startElement, candidates, nameToImport, null, useQualifiedImport, false);
  }

  @Override
  public void applyFix(Project project, ProblemDescriptor descriptor) {
    ImportFromExistingAction action = createAction();
    if (action != null) action.execute();
  }
}
