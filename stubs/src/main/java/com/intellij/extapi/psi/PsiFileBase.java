// Stand-in for the host's base of a language's PSI file: a file of one language over its view provider.
package com.intellij.extapi.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;

public abstract class PsiFileBase implements PsiFile {
  private final FileViewProvider viewProvider;
  private final Language language;

  protected PsiFileBase(FileViewProvider viewProvider, Language language) {
    this.viewProvider = viewProvider;
    this.language = language;
  }

  @Override
  public FileViewProvider getViewProvider() { return viewProvider; }

  public Language getLanguage() { return language; }

  @Override
  public VirtualFile getVirtualFile() { return viewProvider.getVirtualFile(); }

  /**
   * Always throws here, while the host's file returns its manager's project.
   */
  @Override
  public Project getProject() { throw new UnsupportedOperationException("stand-in host: no PSI manager"); }
}
