// Stand-in for the host's project view node: a tree node with view settings that may stand for a file.
package com.intellij.ide.projectView;

import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class ProjectViewNode<Value> extends AbstractTreeNode<Value> {
  private final ViewSettings mySettings;

  protected ProjectViewNode(Project project, Value value, ViewSettings viewSettings) {
    super(project, value);
    mySettings = viewSettings;
  }

  public abstract boolean contains(VirtualFile file);
  public VirtualFile getVirtualFile() { return null; }
  public VirtualFile getCacheableFile() { return getVirtualFile(); }
  public boolean canRepresent(Object element) { return getValue() != null && getValue().equals(element); }
  public final ViewSettings getSettings() { return mySettings; }
}
