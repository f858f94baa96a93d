// Stand-in for the host's link between documents and their PSI files, per project.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

public class PsiDocumentManager {
  /** Where the host keeps the PSI file built for a document. */
  public static final Key<PsiFile> PSI_FILE_KEY = Key.create("PsiDocumentManager.PsiFile");

  private final Project project;

  public PsiDocumentManager(Project project) { this.project = project; }

  public static PsiDocumentManager getInstance(Project project) { return project.getService(PsiDocumentManager.class); }

  /** The document's PSI file: the one kept for it, else its file's. */
  public PsiFile getPsiFile(Document document) {
    PsiFile psiFile = document.getUserData(PSI_FILE_KEY);
    if (psiFile != null) return psiFile;
    com.intellij.openapi.vfs.VirtualFile file = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(document);
    return file == null ? null : PsiManager.getInstance(project).findFile(file);
  }
  public Document getDocument(PsiFile file) { return file.getFileDocument(); }
  /** The stand-in keeps no separate syntax trees to bring up to date. */
  public void commitDocument(Document document) {}
  public void commitAllDocuments() {}
  /**
   * Always true here; in the platform a changed document stays uncommitted until committed.
   */
  public boolean isCommitted(Document document) { return true; }
  /** Documents are always committed here, so the action runs at once. */
  public void performForCommittedDocument(Document document, Runnable action) { action.run(); }
}
