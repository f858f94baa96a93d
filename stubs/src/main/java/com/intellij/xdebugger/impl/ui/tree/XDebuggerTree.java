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

  /** Selects the top-level node named [name] (its value node's name, else its text) and focuses the tree. */
  public void findElementAndRequestFocus(String name) {
    for (javax.swing.tree.TreeNode child : getRoot().getChildren()) {
      Object value = child instanceof javax.swing.tree.DefaultMutableTreeNode node ? node.getUserObject() : null;
      String childName = value instanceof com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl valueNode ? valueNode.getName() : String.valueOf(child);
      if (name.equals(childName)) {
        setSelectionPath(new javax.swing.tree.TreePath(((DefaultTreeModel)getModel()).getPathToRoot(child)));
        requestFocusInWindow();
        return;
      }
    }
  }
}
