// Stand-in for the Python plug-in's debug process: waits for the debugged Python process (pydevd) to connect on a
// server socket; the stand-in host speaks no pydevd protocol, so frames and evaluation are not to be had.
package com.jetbrains.python.debugger;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValueChildrenList;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class PyDebugProcess extends XDebugProcess implements PyFrameAccessor {
  protected PyLocalPositionConverter myPositionConverter = new PyLocalPositionConverter();
  private final ServerSocket serverSocket;
  private final ExecutionConsole executionConsole;
  private final ProcessHandler processHandler;
  private final boolean multiProcess;
  private volatile Socket socket;

  public PyDebugProcess(XDebugSession session, ServerSocket serverSocket, ExecutionConsole executionConsole,
                        ProcessHandler processHandler, boolean multiProcess) {
    super(session);
    this.serverSocket = serverSocket;
    this.executionConsole = executionConsole;
    this.processHandler = processHandler;
    this.multiProcess = multiProcess;
  }

  @Override public Project getProject() { return getSession().getProject(); }

  public ProcessHandler doGetProcessHandler() { return processHandler; }

  public static com.intellij.notification.NotificationGroup getNotificationGroup() {
    return com.intellij.notification.NotificationGroupManager.getInstance().getNotificationGroup("Python Debugger");
  }

  public ExecutionConsole createConsole() { return executionConsole; }

  @Override public XDebuggerEditorsProvider getEditorsProvider() { return new PyDebuggerEditorsProvider(); }

  public boolean isConnected() { return socket != null && !socket.isClosed(); }

  /** Called once the debugged process has connected. */
  protected void afterConnect() {}

  public void sessionInitialized() { waitForConnection(getConnectionMessage(), getConnectionTitle()); }

  /** Accepts the debugged process's connection on a pooled thread, then calls {@link #afterConnect()}. */
  protected void waitForConnection(String connectionMessage, String connectionTitle) {
    printToConsole(connectionMessage + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        socket = serverSocket.accept();
        afterConnect();
      }
      catch (IOException e) {
        printToConsole(connectionTitle + ": " + e.getMessage() + "\n", ConsoleViewContentType.ERROR_OUTPUT);
      }
    });
  }

  protected String getConnectionMessage() { return "Waiting for the process to connect to the debugger..."; }

  protected String getConnectionTitle() { return "Waiting for connection"; }

  /**
   * Does nothing here; the plug-in's process shows the warning to the user.
   */
  public void showWarning(String warningId) {}

  public void printToConsole(String text, ConsoleViewContentType contentType) {
    if (executionConsole instanceof ConsoleView console) console.print(text, contentType);
  }

  public XSourcePosition getCurrentFrameSourcePosition() { return getSession().getCurrentPosition(); }

  private static PyDebuggerException noProtocol() { return new PyDebuggerException("stand-in host: the pydevd protocol is not spoken here"); }

  @Override public PyDebugValue evaluate(String expression, boolean execute, boolean doTrunc) throws PyDebuggerException { throw noProtocol(); }
  @Override public XValueChildrenList loadFrame(XStackFrame frame) throws PyDebuggerException { throw noProtocol(); }
  @Override public XValueChildrenList loadVariable(PyDebugValue var) throws PyDebuggerException { throw noProtocol(); }
  @Override public void changeVariable(PyDebugValue variable, String expression) throws PyDebuggerException { throw noProtocol(); }
  /**
   * Always null in this stub; the plug-in's process gives a loader for a value's referrers.
   */
  @Override public PyReferrersLoader getReferrersLoader() { return null; }
  @Override public ArrayChunk getArrayItems(PyDebugValue var, int rowOffset, int colOffset, int rows, int cols, String format) throws PyDebuggerException { throw noProtocol(); }
  /**
   * These two always give null here; the plug-in's process resolves the name or type in the
   * project's sources to a position.
   */
  @Override public XSourcePosition getSourcePositionForName(String name, String parentType) { return null; }
  @Override public XSourcePosition getSourcePositionForType(String type) { return null; }
}
