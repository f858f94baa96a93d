// Stand-in for the host's listener of a debug session's events.
package com.intellij.xdebugger;

public interface XDebugSessionListener {
  default void sessionPaused() { }

  default void sessionResumed() { }

  default void sessionStopped() { }

  default void stackFrameChanged() { }

  default void beforeSessionResume() { }

  default void settingsChanged() { }
}
