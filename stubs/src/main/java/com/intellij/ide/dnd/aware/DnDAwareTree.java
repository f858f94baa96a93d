// Stand-in for the host's tree that takes part in drag and drop: a Swing tree.
package com.intellij.ide.dnd.aware;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class DnDAwareTree extends JTree {
  public DnDAwareTree() {}
  public DnDAwareTree(TreeModel model) { super(model); }
}
