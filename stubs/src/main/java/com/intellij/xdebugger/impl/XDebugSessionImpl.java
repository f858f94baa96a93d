// Stand-in for the host's debug session implementation: its value markers and session tab (with the watches view),
// the process it runs, breakpoints handed to the process at start, pauses, resumes and stop, told to its listeners.
package com.intellij.xdebugger.impl;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.impl.frame.XValueMarkers;
import com.intellij.xdebugger.impl.ui.XDebugSessionTab;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.event.HyperlinkListener;

public class XDebugSessionImpl implements XDebugSession {
  private final XValueMarkers valueMarkers = new XValueMarkers();
  private XDebugSessionTab sessionTab;
  private final Project project;
  private final String sessionName;
  private final List<XDebugSessionListener> listeners = new CopyOnWriteArrayList<>();
  private XDebugProcess debugProcess;
  private volatile XSuspendContext suspendContext;
  private volatile XStackFrame currentStackFrame;
  private volatile boolean stopped;

  public XDebugSessionImpl(Project project, String sessionName) {
    this.project = project;
    this.sessionName = sessionName;
  }

  public XValueMarkers getValueMarkers() { return valueMarkers; }

  public XDebugSessionTab getSessionTab() { return sessionTab; }

  public void setSessionTab(XDebugSessionTab tab) { sessionTab = tab; }

  /** Starts the session's process: its breakpoint handlers get the project's enabled breakpoints, then the process is told it runs. */
  public void init(XDebugProcess process) {
    debugProcess = process;
    initBreakpoints();
    process.sessionInitialized();
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void initBreakpoints() {
    var manager = XDebuggerManager.getInstance(project).getBreakpointManager();
    for (XBreakpointHandler handler : debugProcess.getBreakpointHandlers()) {
      for (XBreakpoint<?> breakpoint : manager.getAllBreakpoints()) {
        if (breakpoint.isEnabled() && handler.getBreakpointTypeClass().isInstance(breakpoint.getType())) handler.registerBreakpoint(breakpoint);
      }
    }
  }

  @Override
  public Project getProject() { return project; }

  @Override
  public XDebugProcess getDebugProcess() { return debugProcess; }

  @Override
  public String getSessionName() { return sessionName; }

  @Override
  public XSuspendContext getSuspendContext() { return suspendContext; }

  @Override
  public XStackFrame getCurrentStackFrame() { return currentStackFrame; }

  @Override
  public XSourcePosition getCurrentPosition() { return currentStackFrame == null ? null : currentStackFrame.getSourcePosition(); }

  /**
   * The library keeps the active stack's top frame position from the last pause, while this stub
   * gives the current frame's position, so it follows setCurrentStackFrame.
   */
  @Override
  public XSourcePosition getTopFramePosition() { return getCurrentPosition(); }

  @Override
  public boolean isSuspended() { return suspendContext != null; }

  @Override
  public boolean isPaused() { return isSuspended(); }

  @Override
  public boolean isStopped() { return stopped; }

  @Override
  public void positionReached(XSuspendContext context) {
    XExecutionStack stack = context.getActiveExecutionStack();
    currentStackFrame = stack == null ? null : stack.getTopFrame();
    suspendContext = context;
    for (XDebugSessionListener listener : listeners) listener.sessionPaused();
  }

  @Override
  public void setCurrentStackFrame(XExecutionStack executionStack, XStackFrame frame, boolean isTopFrame) {
    currentStackFrame = frame;
    for (XDebugSessionListener listener : listeners) listener.stackFrameChanged();
  }

  @Override
  public void resume() {
    XSuspendContext context = suspendContext;
    if (context == null || stopped) return;
    for (XDebugSessionListener listener : listeners) listener.beforeSessionResume();
    suspendContext = null;
    currentStackFrame = null;
    debugProcess.resume(context);
    sessionResumed();
  }

  @Override
  public void sessionResumed() {
    for (XDebugSessionListener listener : listeners) listener.sessionResumed();
  }

  /**
   * ignoreBreakpoints is ignored here, while the library turns breakpoints off for the step when
   * it is true.
   */
  @Override
  public void stepOver(boolean ignoreBreakpoints) {
    XSuspendContext context = suspendContext;
    if (context == null || stopped) return;
    suspendContext = null;
    debugProcess.startStepOver(context);
    sessionResumed();
  }

  @Override
  public void stop() {
    synchronized (this) {
      if (stopped) return;
      stopped = true;
    }
    suspendContext = null;
    if (debugProcess != null) debugProcess.stop();
    XDebuggerManager.getInstance(project).sessionStopped(this);
    for (XDebugSessionListener listener : listeners) listener.sessionStopped();
  }

  @Override
  public void addSessionListener(XDebugSessionListener listener) { listeners.add(listener); }

  /**
   * The disposable is ignored here, so the listener stays until it is removed, while the library
   * removes it when the disposable is disposed.
   */
  @Override
  public void addSessionListener(XDebugSessionListener listener, com.intellij.openapi.Disposable parentDisposable) { listeners.add(listener); }

  @Override
  public void removeSessionListener(XDebugSessionListener listener) { listeners.remove(listener); }

  /**
   * This stub only logs the message as a warning and ignores the type and hyperlink listener,
   * while the library shows it as a notification.
   */
  @Override
  public void reportMessage(String message, MessageType type, HyperlinkListener listener) {
    Logger.getInstance(XDebugSessionImpl.class).warn(sessionName + ": " + message);
  }
}
