// Stand-in for the host's PSI helpers: the PSI item (directory or file) of a virtual file.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.file.PsiDirectoryFactory;

public final class PsiUtilCore {
  private PsiUtilCore() {}

  public static PsiFileSystemItem findFileSystemItem(Project project, VirtualFile file) {
    if (project == null || file == null || project.isDisposed() || !file.isValid()) return null;
    return file.isDirectory() ? PsiDirectoryFactory.getInstance(project).createDirectory(file) : PsiManager.getInstance(project).findFile(file);
  }
}
