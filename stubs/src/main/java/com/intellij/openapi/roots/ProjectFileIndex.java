// Stand-in for the host's project file index: the project folder is the one content root.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

public class ProjectFileIndex {
  private final Project project;

  private ProjectFileIndex(Project project) { this.project = project; }

  /**
   * A new index per call, unlike the host, which returns the project's service.
   */
  public static ProjectFileIndex getInstance(Project project) { return new ProjectFileIndex(project); }

  public VirtualFile getContentRootForFile(VirtualFile file) {
    String base = project.getBasePath();
    VirtualFile root = base == null ? null : LocalFileSystem.getInstance().findFileByPath(base);
    return root != null && VfsUtilCore.isAncestor(root, file, false) ? root : null;
  }

  public boolean isInContent(VirtualFile file) { return getContentRootForFile(file) != null; }
}
