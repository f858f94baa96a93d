// Stand-in for the host's access to the PSI files of a project's virtual files.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiManager {
  /** Where the host keeps the PSI file built for a virtual file. */
  public static final Key<PsiFile> PSI_FILE_KEY = Key.create("PsiManager.PsiFile");

  private final Project project;

  public PsiManager(Project project) { this.project = project; }

  public static PsiManager getInstance(Project project) { return project.getService(PsiManager.class); }

  /** Whether the element's file lies under the project's folder. */
  public boolean isInProject(PsiElement element) {
    PsiFileSystemItem item = element instanceof PsiFileSystemItem ? (PsiFileSystemItem) element : element.getContainingFile();
    VirtualFile file = item == null ? null : item.getVirtualFile();
    String base = element.getProject() == null ? null : element.getProject().getBasePath();
    return file != null && base != null && (file.getPath().equals(base) || file.getPath().startsWith(base + "/"));
  }

  /** The PSI file kept for the file, else a plain one for a valid file that is not a folder. */
  public PsiFile findFile(VirtualFile file) {
    PsiFile psiFile = file.getUserData(PSI_FILE_KEY);
    if (psiFile != null || !file.isValid() || file.isDirectory()) return psiFile;
    return new com.intellij.psi.impl.source.PsiPlainTextFileImpl(project, file);
  }

  public FileViewProvider findViewProvider(VirtualFile file) {
    PsiFile psiFile = file.getUserData(PSI_FILE_KEY);
    return psiFile == null ? null : psiFile.getViewProvider();
  }
}
