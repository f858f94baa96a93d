// Stand-in for the host's debug session.
package com.intellij.xdebugger;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler;
import com.intellij.xdebugger.stepping.XSmartStepIntoVariant;
import javax.swing.Icon;
import javax.swing.event.HyperlinkListener;

public interface XDebugSession {
  Project getProject();
  XDebugProcess getDebugProcess();
  XSourcePosition getCurrentPosition();
  boolean isStopped();
  void stop();

  /**
   * Each default below returns null, false or an empty name, or does nothing; in the host's
   * interface these are abstract and the session carries them out.
   */
  default ExecutionEnvironment getExecutionEnvironment() { return null; }
  default boolean isSuspended() { return false; }
  default boolean isPaused() { return false; }
  default XStackFrame getCurrentStackFrame() { return null; }
  default XSuspendContext getSuspendContext() { return null; }
  default XSourcePosition getTopFramePosition() { return null; }
  default void stepOver(boolean ignoreBreakpoints) { }
  default void stepInto() { }
  default void stepOut() { }
  default void forceStepInto() { }
  default void runToPosition(XSourcePosition position, boolean ignoreBreakpoints) { }
  default void pause() { }
  default void resume() { }
  default void showExecutionPoint() { }
  default void setCurrentStackFrame(XExecutionStack executionStack, XStackFrame frame, boolean isTopFrame) { }
  default void updateBreakpointPresentation(XLineBreakpoint<?> breakpoint, Icon icon, String errorMessage) { }
  default void setBreakpointVerified(XLineBreakpoint<?> breakpoint) { }
  default void setBreakpointInvalid(XLineBreakpoint<?> breakpoint, String errorMessage) { }
  /**
   * Always false here; the host returns whether the debug process should be suspended at the
   * breakpoint.
   */
  default boolean breakpointReached(XBreakpoint<?> breakpoint, String evaluatedLogExpression, XSuspendContext suspendContext) {
    return false;
  }
  default void positionReached(XSuspendContext suspendContext) { }
  default void sessionResumed() { }
  default void setBreakpointMuted(boolean muted) { }
  default boolean areBreakpointsMuted() { return false; }
  default void addSessionListener(XDebugSessionListener listener, Disposable parentDisposable) { }
  default void addSessionListener(XDebugSessionListener listener) { }
  default void removeSessionListener(XDebugSessionListener listener) { }
  default void reportMessage(String message, MessageType type, HyperlinkListener listener) { }
  default void reportMessage(String message, MessageType type) { reportMessage(message, type, null); }
  default String getSessionName() { return ""; }
  default RunContentDescriptor getRunContentDescriptor() { return null; }
  default RunProfile getRunProfile() { return null; }
  default void setPauseActionSupported(boolean isSupported) { }
  default void rebuildViews() { }
  default <V extends XSmartStepIntoVariant> void smartStepInto(XSmartStepIntoHandler<V> handler, V variant) { }
  default void updateExecutionPosition() { }
  default void initBreakpoints() { }
  default ConsoleView getConsoleView() { return null; }
  default RunnerLayoutUi getUI() { return null; }
  default boolean isMixedMode() { return false; }
}
