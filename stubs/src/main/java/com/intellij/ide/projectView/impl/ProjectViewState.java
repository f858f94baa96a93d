// Stand-in for the host's per-project options of the project view.
package com.intellij.ide.projectView.impl;

import com.intellij.openapi.project.Project;

public class ProjectViewState {
  private boolean myFoldersAlwaysOnTop = true;

  public static ProjectViewState getInstance(Project project) { return project.getService(ProjectViewState.class); }

  public boolean getFoldersAlwaysOnTop() { return myFoldersAlwaysOnTop; }
  public void setFoldersAlwaysOnTop(boolean value) { myFoldersAlwaysOnTop = value; }
}
