// Stand-in for the host's root node of the project view: the project itself.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.Collection;

public class ProjectViewProjectNode extends ProjectViewNode<Project> {
  public ProjectViewProjectNode(Project project, ViewSettings viewSettings) { super(project, project, viewSettings); }

  /**
   * Always empty; the host's project node lists the project's modules and content roots.
   */
  @Override public Collection<? extends AbstractTreeNode<?>> getChildren() { return new ArrayList<>(); }
  @Override public boolean contains(VirtualFile file) { return false; }
  @Override protected void update(PresentationData presentation) { presentation.setPresentableText(getProject().getName()); }
}
