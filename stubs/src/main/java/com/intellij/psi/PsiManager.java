// Stand-in for the host's access to the PSI files of a project's virtual files.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiManager {
  /** Where the host keeps the PSI file built for a virtual file. */
  public static final Key<PsiFile> PSI_FILE_KEY = Key.create("PsiManager.PsiFile");

  public static PsiManager getInstance(Project project) { return project.getService(PsiManager.class); }

  /** Whether the element's file lies under the project's folder. */
  public boolean isInProject(PsiElement element) {
    PsiFileSystemItem item = element instanceof PsiFileSystemItem ? (PsiFileSystemItem) element : element.getContainingFile();
    VirtualFile file = item == null ? null : item.getVirtualFile();
    String base = element.getProject() == null ? null : element.getProject().getBasePath();
    return file != null && base != null && (file.getPath().equals(base) || file.getPath().startsWith(base + "/"));
  }

  public PsiFile findFile(VirtualFile file) { return file.getUserData(PSI_FILE_KEY); }

  public FileViewProvider findViewProvider(VirtualFile file) {
    PsiFile psiFile = findFile(file);
    return psiFile == null ? null : psiFile.getViewProvider();
  }
}
