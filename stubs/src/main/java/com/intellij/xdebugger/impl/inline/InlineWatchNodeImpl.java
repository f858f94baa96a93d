// Stand-in for the host's node of an inline watch (a watch expression shown in the editor).
package com.intellij.xdebugger.impl.inline;

import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;

public class InlineWatchNodeImpl extends XValueNodeImpl {
  public InlineWatchNodeImpl(String expression, XValue value) { super(expression, value); }
}
