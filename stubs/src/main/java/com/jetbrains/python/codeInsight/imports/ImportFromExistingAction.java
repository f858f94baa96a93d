// Stand-in for the Python plug-in's action that adds one of the import candidates; the stand-in host edits no Python code.
package com.jetbrains.python.codeInsight.imports;

import com.intellij.psi.PsiElement;
import java.util.List;

public class ImportFromExistingAction {
  private final PsiElement target;
  private final List<ImportCandidateHolder> sources;
  private final String name;
  private final PsiElement insertBefore;
  private final boolean useQualifiedImport;
  private final boolean importLocally;

  public ImportFromExistingAction(PsiElement target, List<ImportCandidateHolder> sources, String name, PsiElement insertBefore,
                                  boolean useQualifiedImport, boolean importLocally) {
    this.target = target;
    this.sources = sources;
    this.name = name;
    this.insertBefore = insertBefore;
    this.useQualifiedImport = useQualifiedImport;
    this.importLocally = importLocally;
  }

  public boolean execute() {
    throw new UnsupportedOperationException("stand-in host: imports are not added to Python code");
  }
}
