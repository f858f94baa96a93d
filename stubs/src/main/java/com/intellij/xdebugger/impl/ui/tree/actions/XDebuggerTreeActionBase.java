// Stand-in for the host's base of actions on the selected node of a debugger variables tree.
package com.intellij.xdebugger.impl.ui.tree.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys;
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import java.util.ArrayList;
import java.util.List;
import javax.swing.tree.TreePath;

public abstract class XDebuggerTreeActionBase extends AnAction {
  protected abstract void perform(XValueNodeImpl node, String nodeName, AnActionEvent e);

  @Override
  public void actionPerformed(AnActionEvent e) {
    List<XValueNodeImpl> nodes = getSelectedNodes(e.getDataContext());
    if (nodes.size() == 1) perform(nodes.get(0), nodes.get(0).getName(), e);
  }

  /** The value nodes selected in the debugger tree of the context. */
  public static List<XValueNodeImpl> getSelectedNodes(DataContext dataContext) {
    List<XValueNodeImpl> result = new ArrayList<>();
    if (!(dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT) instanceof XDebuggerTree tree)) return result;
    TreePath[] paths = tree.getSelectionPaths();
    if (paths == null) return result;
    for (TreePath path : paths) {
      if (path.getLastPathComponent() instanceof XValueNodeImpl node) result.add(node);
    }
    return result;
  }
}
