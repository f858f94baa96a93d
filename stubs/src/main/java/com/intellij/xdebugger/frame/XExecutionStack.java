// Stand-in for the host's debugger execution stack (a thread's frames).
package com.intellij.xdebugger.frame;

import java.util.List;

public abstract class XExecutionStack {
  public static final XExecutionStack[] EMPTY_ARRAY = new XExecutionStack[0];
  private final String displayName;

  protected XExecutionStack(String displayName) { this.displayName = displayName; }

  public String getDisplayName() { return displayName; }

  public abstract XStackFrame getTopFrame();

  public abstract void computeStackFrames(int firstFrameIndex, XStackFrameContainer container);

  public interface XStackFrameContainer {
    void addStackFrames(List<? extends XStackFrame> stackFrames, boolean last);

    /**
     * Drops the message here; IntelliJ makes implementations handle it.
     */
    default void errorOccurred(String errorMessage) {
    }
  }
}
