// Stand-in for the Python plug-in's action that adds one of the import candidates: the first candidate's import line goes
// before the given element, or before the file's first statement, in the file's document.
package com.jetbrains.python.codeInsight.imports;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.python.psi.PyStatement;
import java.util.Arrays;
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

  /** Adds the import; false when there is no candidate with a path or the file has no document. */
  public boolean execute() {
    // Takes the first candidate with a path and asks nothing, where the plug-in's action lets the
    // user pick among several.
    ImportCandidateHolder candidate = sources.stream().filter(c -> c.getPath() != null).findFirst().orElse(null);
    PsiFile file = target.getContainingFile();
    Document document = file == null ? null : PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
    if (candidate == null || document == null) return false;
    PsiElement anchor = insertBefore != null ? insertBefore
      : Arrays.stream(file.getChildren()).filter(e -> e instanceof PyStatement).findFirst().orElse(null);
    // useQualifiedImport, importLocally and name are ignored here, unlike in the plug-in's action.
    int offset = anchor == null ? 0 : anchor.getTextRange().getStartOffset();
    String line = candidate.getPresentableText() + "\n";
    WriteCommandAction.runWriteCommandAction(file.getProject(), () -> document.insertString(offset, line));
    PsiDocumentManager.getInstance(file.getProject()).commitDocument(document);
    return true;
  }
}
