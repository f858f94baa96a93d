// Stand-in for the host's project manager: the projects that are open.
package com.intellij.openapi.project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {
  private static final ProjectManager INSTANCE = new ProjectManager();
  private final List<Project> openProjects = new CopyOnWriteArrayList<>();

  public static ProjectManager getInstance() { return INSTANCE; }

  public Project[] getOpenProjects() { return openProjects.toArray(new Project[0]); }

  /** The template project of new projects; the stand-in host has none. */
  public Project getDefaultProject() { throw new UnsupportedOperationException("stand-in host: no default project"); }

  /** Where the stand-in host records a project it opens. */
  public void projectOpened(Project project) { openProjects.add(project); }
  public void projectClosed(Project project) { openProjects.remove(project); }
}
