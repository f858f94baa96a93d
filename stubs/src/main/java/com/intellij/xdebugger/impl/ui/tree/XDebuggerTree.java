// Stand-in for the host's tree of debugger values (a Swing tree).
package com.intellij.xdebugger.impl.ui.tree;

import com.intellij.openapi.project.Project;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class XDebuggerTree extends JTree {
  private final Project project;

  public XDebuggerTree(Project project) {
    super(new DefaultTreeModel(new DefaultMutableTreeNode()));
    this.project = project;
  }

  public Project getProject() { return project; }

  public TreeNode getRoot() { return (TreeNode)getModel().getRoot(); }
}
