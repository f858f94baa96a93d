// Stand-in for the host's fallback file reference helper: paths resolve against the file's own directory.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.impl.file.PsiDirectoryFactory;

import java.util.Collection;
import java.util.List;

public class NullFileReferenceHelper extends FileReferenceHelper {
  public static final NullFileReferenceHelper INSTANCE = new NullFileReferenceHelper();

  @Override
  public Collection<PsiFileSystemItem> getContexts(Project project, VirtualFile file) {
    VirtualFile parent = file.getParent();
    return parent == null ? List.of() : List.of(PsiDirectoryFactory.getInstance(project).createDirectory(parent));
  }

  @Override
  public boolean isMine(Project project, VirtualFile file) { return true; }
}
