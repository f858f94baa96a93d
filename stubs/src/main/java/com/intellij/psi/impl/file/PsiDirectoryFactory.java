// Stand-in for the host's factory of PSI directories over virtual directories.
package com.intellij.psi.impl.file;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;

public final class PsiDirectoryFactory {
  private final Project myProject;

  private PsiDirectoryFactory(Project project) { myProject = project; }

  /**
   * Makes a new factory on each call, whereas IntelliJ returns the project's service.
   */
  public static PsiDirectoryFactory getInstance(Project project) { return new PsiDirectoryFactory(project); }

  public PsiDirectory createDirectory(VirtualFile file) {
    Project project = myProject;
    return new PsiDirectory() {
      @Override public VirtualFile getVirtualFile() { return file; }
      @Override public Project getProject() { return project; }
    };
  }
}
