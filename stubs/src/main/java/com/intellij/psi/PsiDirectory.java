// Stand-in for the host's PSI directory: a directory of a project as a PSI element.
package com.intellij.psi;

public interface PsiDirectory extends PsiFileSystemItem {
  /** Throws when a file of that name cannot be made here. */
  default void checkCreateFile(String name) {
    // Throws IllegalStateException here, where the platform throws IncorrectOperationException.
    if (getVirtualFile().findChild(name) != null) throw new IllegalStateException("File " + name + " already exists");
  }
}
