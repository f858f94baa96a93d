// Stand-in for the host's creator of value trees of a debug session: a value and its name as the tree's root.
package com.intellij.xdebugger.impl.evaluate.quick;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.impl.evaluate.quick.common.DebuggerTreeCreator;
import com.intellij.xdebugger.impl.frame.XValueMarkers;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

public class XDebuggerTreeCreator implements DebuggerTreeCreator<Pair<XValue, String>> {
  private final Project project;
  private final XDebuggerEditorsProvider editorsProvider;
  private final XSourcePosition position;
  private final XValueMarkers markers;

  public XDebuggerTreeCreator(Project project, XDebuggerEditorsProvider editorsProvider, XSourcePosition position, XValueMarkers markers) {
    this.project = project;
    this.editorsProvider = editorsProvider;
    this.position = position;
    this.markers = markers;
  }

  @Override
  public String getTitle(Pair<XValue, String> descriptor) { return descriptor.getSecond(); }

  /**
   * This stub builds a one-node model that holds only the name, while the library builds a
   * debugger tree rooted at the value's node and computes its children.
   */
  @Override
  public TreeModel createTree(Pair<XValue, String> root) { return new DefaultTreeModel(new DefaultMutableTreeNode(root.getSecond())); }
}
