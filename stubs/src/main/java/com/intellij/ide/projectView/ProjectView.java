// Stand-in for the host's project view tool window: there is no tree on screen here, so refreshing repaints nothing.
package com.intellij.ide.projectView;

import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.openapi.project.Project;

public class ProjectView {
  private AbstractProjectViewPane myCurrentPane;

  public static ProjectView getInstance(Project project) { return project.getService(ProjectView.class); }

  public void refresh() {}
  public AbstractProjectViewPane getCurrentProjectViewPane() { return myCurrentPane; }
  /**
   * IntelliJ searches every pane; this finds only the current one.
   */
  public AbstractProjectViewPane getProjectViewPaneById(String id) {
    return myCurrentPane != null && myCurrentPane.getId().equals(id) ? myCurrentPane : null;
  }
  public void setCurrentProjectViewPane(AbstractProjectViewPane pane) { myCurrentPane = pane; }
}
