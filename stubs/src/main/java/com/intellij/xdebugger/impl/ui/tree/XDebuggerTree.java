// Stand-in for the host's tree of debugger values (a Swing tree).
package com.intellij.xdebugger.impl.ui.tree;

import com.intellij.openapi.project.Project;
import javax.swing.JTree;
import com.intellij.xdebugger.impl.ui.tree.nodes.XDebuggerTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class XDebuggerTree extends JTree {
  private final Project project;

  public XDebuggerTree(Project project) {
    super(new DefaultTreeModel(new XDebuggerTreeNode()));
    this.project = project;
  }

  public Project getProject() { return project; }

  public XDebuggerTreeNode getRoot() { return (XDebuggerTreeNode)getModel().getRoot(); }
}
