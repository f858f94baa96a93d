// Stand-in for the host's extension that shows its own popup for an inline debugger value.
package com.intellij.xdebugger.impl.inline;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.impl.evaluate.quick.XDebuggerTreeCreator;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;

import java.awt.Point;

public interface InlineValuePopupProvider {
  ExtensionPointName<InlineValuePopupProvider> EP_NAME = ExtensionPointName.create("com.intellij.xdebugger.inlineValuePopupProvider");

  boolean accepts(XValueNodeImpl node);

  void showPopup(XValueNodeImpl node, XDebugSession session, XSourcePosition position, XDebuggerTreeCreator treeCreator,
                 Editor editor, Point point, Runnable hideRunnable);
}
