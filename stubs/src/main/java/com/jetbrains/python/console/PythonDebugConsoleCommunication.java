// Stand-in for the Python plug-in's console communication of a debug session: code typed in the console is evaluated by the debug process.
package com.jetbrains.python.console;

import com.intellij.openapi.project.Project;
import com.jetbrains.python.console.pydev.ConsoleCommunication;
import com.jetbrains.python.debugger.PyDebugProcess;

public class PythonDebugConsoleCommunication implements ConsoleCommunication {
  private final Project project;
  private final PyDebugProcess debugProcess;
  private final PythonConsoleView consoleView;
  private volatile boolean executing;

  public PythonDebugConsoleCommunication(Project project, PyDebugProcess debugProcess, PythonConsoleView consoleView) {
    this.project = project;
    this.debugProcess = debugProcess;
    this.consoleView = consoleView;
  }

  public PyDebugProcess getDebugProcess() { return debugProcess; }

  /**
   * Always false here, since nothing sets it; the plug-in's class reports running code.
   */
  @Override public boolean isExecuting() { return executing; }
}
