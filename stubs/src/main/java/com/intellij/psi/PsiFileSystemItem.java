// Stand-in for the host's PSI file or directory: a PSI element over a virtual file.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFileSystemItem extends PsiElement {
  VirtualFile getVirtualFile();
  default String getName() { return getVirtualFile().getName(); }
}
