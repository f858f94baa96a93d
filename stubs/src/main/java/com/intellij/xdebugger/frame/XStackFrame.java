// Stand-in for the host's debugger stack frame.
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.XSourcePosition;

public abstract class XStackFrame extends XValueContainer {
  public XSourcePosition getSourcePosition() { return null; }

  public Object getEqualityObject() { return null; }
}
