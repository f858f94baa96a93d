// Stand-in for the host's node of a debugger tree.
package com.intellij.xdebugger.impl.ui.tree.nodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class XDebuggerTreeNode extends DefaultMutableTreeNode {
  public List<? extends TreeNode> getChildren() {
    List<TreeNode> result = new ArrayList<>();
    for (Object child : Collections.list(children())) result.add((TreeNode)child);
    return result;
  }
}
