// Stand-in for the host's debugger suspend context: the stacks of a paused program.
package com.intellij.xdebugger.frame;

public abstract class XSuspendContext {
  public XExecutionStack getActiveExecutionStack() { return null; }

  public XExecutionStack[] getExecutionStacks() { return XExecutionStack.EMPTY_ARRAY; }
}
