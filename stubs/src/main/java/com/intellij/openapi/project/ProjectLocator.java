// Stand-in for the host's project locator: the open project whose folder holds a file.
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.VirtualFile;

public class ProjectLocator {
  private static final ProjectLocator INSTANCE = new ProjectLocator();

  public static ProjectLocator getInstance() { return INSTANCE; }

  public Project guessProjectForFile(VirtualFile file) {
    Project[] open = ProjectManager.getInstance().getOpenProjects();
    if (file != null) {
      for (Project project : open) {
        String base = project.getBasePath();
        if (base != null && (file.getPath() + "/").startsWith(base.endsWith("/") ? base : base + "/")) return project;
      }
    }
    return open.length == 1 ? open[0] : null;
  }
}
