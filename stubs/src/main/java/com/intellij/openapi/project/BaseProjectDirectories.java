// Stand-in for the host's base directories of a project: the project's own directory.
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.VirtualFile;
import java.util.Set;

public final class BaseProjectDirectories {
  private BaseProjectDirectories() {}

  public static Set<VirtualFile> getBaseDirectories(Project project) {
    VirtualFile dir = ProjectUtil.guessProjectDir(project);
    return dir == null ? Set.of() : Set.of(dir);
  }
}
