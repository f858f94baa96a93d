// Stand-in for the host's debugger manager of a project: its sessions and breakpoints; a session is started headless (no tab).
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;

public class XDebuggerManager {
  public static final Topic<XDebuggerManagerListener> TOPIC = new Topic<>("XDebuggerManager", XDebuggerManagerListener.class);

  private final Project project;
  private final List<XDebugSession> sessions = new ArrayList<>();
  private final XBreakpointManager breakpointManager = new com.intellij.xdebugger.impl.breakpoints.XBreakpointManagerImpl();
  private XDebugSession currentSession;

  public XDebuggerManager(Project project) { this.project = project; }

  public static XDebuggerManager getInstance(Project project) { return project.getService(XDebuggerManager.class); }

  public XBreakpointManager getBreakpointManager() { return breakpointManager; }

  public XDebugSession getCurrentSession() { return currentSession; }

  public XDebugSession[] getDebugSessions() { synchronized (sessions) { return sessions.toArray(new XDebugSession[0]); } }

  /**
   * TOPIC listeners hear neither processStarted nor currentSessionChanged here; the host's manager
   * publishes both when a session starts.
   */
  public XDebugSession startSessionAndShowTab(String sessionName, Icon icon, Object contentToReuse, boolean showToolWindowOnSuspendOnly,
                                              XDebugProcessStarter starter) throws com.intellij.execution.ExecutionException {
    com.intellij.xdebugger.impl.XDebugSessionImpl session = new com.intellij.xdebugger.impl.XDebugSessionImpl(project, sessionName);
    XDebugProcess process = starter.start(session);
    synchronized (sessions) { sessions.add(session); }
    currentSession = session;
    session.init(process);
    return session;
  }

  /** Forgets a stopped session. */
  public void sessionStopped(XDebugSession session) {
    synchronized (sessions) { sessions.remove(session); }
    if (currentSession == session) currentSession = null;
  }
}
