// Stand-in for the host's variables view of one stack frame, outside a debug session.
package com.intellij.xdebugger.impl.frame;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class XStandaloneVariablesView implements Disposable {
  private final XDebuggerTree tree;
  private final JPanel panel = new JPanel(new BorderLayout());
  private final XStackFrame stackFrame;

  /**
   * This stub leaves the tree with an empty root, while the library fills it with the frame's
   * variables.
   */
  public XStandaloneVariablesView(Project project, XDebuggerEditorsProvider editorsProvider, XStackFrame stackFrame) {
    this.tree = new XDebuggerTree(project);
    this.stackFrame = stackFrame;
    panel.add(tree, BorderLayout.CENTER);
  }

  public XDebuggerTree getTree() { return tree; }

  public JComponent getPanel() { return panel; }

  public XStackFrame getStackFrame() { return stackFrame; }

  public void rebuildView() { tree.repaint(); }

  @Override
  public void dispose() { }
}
