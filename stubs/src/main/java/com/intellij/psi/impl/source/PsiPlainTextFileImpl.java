// Stand-in for the host's PSI file of a file whose language has no parser here: the file in a project, with no tree.
package com.intellij.psi.impl.source;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

public class PsiPlainTextFileImpl implements PsiFile {
  private final Project project;
  private final VirtualFile file;

  public PsiPlainTextFileImpl(Project project, VirtualFile file) {
    this.project = project;
    this.file = file;
  }

  @Override
  public Project getProject() { return project; }

  @Override
  public VirtualFile getVirtualFile() { return file; }
}
