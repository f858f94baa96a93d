// Stand-in for the host's project-wide search scope.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class GlobalSearchScope extends SearchScope {
  /** Every file: the stand-in host has no libraries or modules to tell apart. */
  public static GlobalSearchScope allScope(Project project) {
    return new GlobalSearchScope() {
      @Override public boolean contains(VirtualFile file) { return true; }
    };
  }
}
