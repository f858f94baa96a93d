// Stand-in for the host's tree node descriptor: project, parent descriptor, icon and value.
package com.intellij.ide.util.treeView;

import com.intellij.openapi.project.Project;
import javax.swing.Icon;

public abstract class NodeDescriptor<E> {
  protected final Project myProject;
  private final NodeDescriptor<?> myParentDescriptor;
  private Icon myIcon;

  public NodeDescriptor(Project project, NodeDescriptor<?> parentDescriptor) {
    myProject = project;
    myParentDescriptor = parentDescriptor;
  }

  public final Project getProject() { return myProject; }
  public NodeDescriptor<?> getParentDescriptor() { return myParentDescriptor; }
  public Icon getIcon() { return myIcon; }
  public void setIcon(Icon icon) { myIcon = icon; }
  public abstract boolean update();
  public abstract E getElement();
  public int getWeight() { return 0; }
}
