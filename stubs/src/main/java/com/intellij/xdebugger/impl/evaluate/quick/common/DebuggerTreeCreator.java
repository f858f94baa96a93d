// Stand-in for the host's creator of a debugger value tree for a popup.
package com.intellij.xdebugger.impl.evaluate.quick.common;

import javax.swing.tree.TreeModel;

public interface DebuggerTreeCreator<D> {
  String getTitle(D descriptor);

  TreeModel createTree(D root);
}
