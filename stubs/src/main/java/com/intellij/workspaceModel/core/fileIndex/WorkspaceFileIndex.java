// Stand-in for the host's workspace file index: content roots come from the project folder.
package com.intellij.workspaceModel.core.fileIndex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;

public class WorkspaceFileIndex {
  private final Project project;

  private WorkspaceFileIndex(Project project) { this.project = project; }

  public static WorkspaceFileIndex getInstance(Project project) { return new WorkspaceFileIndex(project); }

  public VirtualFile getContentFileSetRoot(VirtualFile file, boolean honorExclusion) {
    // Ignores honorExclusion, which the host honours.
    return ProjectFileIndex.getInstance(project).getContentRootForFile(file);
  }
}
