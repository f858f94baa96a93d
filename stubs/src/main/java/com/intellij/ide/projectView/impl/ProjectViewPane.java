// Stand-in for the host's "Project" pane of the project view; only its id is used here.
package com.intellij.ide.projectView.impl;

public abstract class ProjectViewPane extends AbstractProjectViewPane {
  public static final String ID = "ProjectPane";

  @Override public String getId() { return ID; }
}
