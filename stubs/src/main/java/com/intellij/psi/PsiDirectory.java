// Stand-in for the host's PSI directory: a directory of a project as a PSI element.
package com.intellij.psi;

public interface PsiDirectory extends PsiFileSystemItem {
}
