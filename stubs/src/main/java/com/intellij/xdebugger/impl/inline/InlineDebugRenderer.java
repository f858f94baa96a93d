// Stand-in for the host's inline debugger value renderer: only its helper that names a node's value.
package com.intellij.xdebugger.impl.inline;

import com.intellij.openapi.util.Pair;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;

public final class InlineDebugRenderer extends InlineDebugRendererBase {
  private final XValueNodeImpl valueNode;
  private final com.intellij.openapi.vfs.VirtualFile file;
  private final int line;
  private final com.intellij.xdebugger.impl.frame.XDebugSessionProxy session;

  public InlineDebugRenderer(XValueNodeImpl valueNode, com.intellij.openapi.vfs.VirtualFile file, int line,
                             com.intellij.xdebugger.impl.frame.XDebugSessionProxy session) {
    this.valueNode = valueNode;
    this.file = file;
    this.line = line;
    this.session = session;
  }

  @Override
  public com.intellij.ui.SimpleColoredText getPresentation() {
    String value = valueNode.getRawValue();
    return new com.intellij.ui.SimpleColoredText(valueNode.getName() + " = " + (value == null ? "" : value),
                                                 com.intellij.ui.SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }

  /**
   * This value is fixed here, while the library gives true for inline watch nodes.
   */
  @Override
  public boolean isCustomNode() { return false; }

  /**
   * This value is fixed here, while the library checks whether the node shows the error icon.
   */
  @Override
  public boolean isErrorMessage() { return false; }

  public static Pair<XValue, String> getXValueDescriptor(XValueNodeImpl node) {
    return Pair.create(node.getValueContainer(), node.getName());
  }
}
