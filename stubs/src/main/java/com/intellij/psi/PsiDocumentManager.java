// Stand-in for the host's link between documents and their PSI files, per project.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

public class PsiDocumentManager {
  /** Where the host keeps the PSI file built for a document. */
  public static final Key<PsiFile> PSI_FILE_KEY = Key.create("PsiDocumentManager.PsiFile");

  public static PsiDocumentManager getInstance(Project project) { return project.getService(PsiDocumentManager.class); }

  public PsiFile getPsiFile(Document document) { return document.getUserData(PSI_FILE_KEY); }
  public Document getDocument(PsiFile file) { return file.getFileDocument(); }
  /** The stand-in keeps no separate syntax trees to bring up to date. */
  public void commitDocument(Document document) {}
  public void commitAllDocuments() {}
  public boolean isCommitted(Document document) { return true; }
  /** Documents are always committed here, so the action runs at once. */
  public void performForCommittedDocument(Document document, Runnable action) { action.run(); }
}
