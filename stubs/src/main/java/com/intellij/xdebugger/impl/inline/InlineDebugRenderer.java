// Stand-in for the host's inline debugger value renderer: only its helper that names a node's value.
package com.intellij.xdebugger.impl.inline;

import com.intellij.openapi.util.Pair;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;

public final class InlineDebugRenderer {
  public static Pair<XValue, String> getXValueDescriptor(XValueNodeImpl node) {
    return Pair.create(node.getValueContainer(), node.getName());
  }
}
