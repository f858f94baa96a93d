// Stand-in for the Python plug-in's debug runner: sets up the console of a debug session.
package com.jetbrains.python.debugger;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.python.console.PythonConsoleView;
import com.jetbrains.python.console.PythonDebugConsoleCommunication;

public class PyDebugRunner implements com.intellij.execution.runners.ProgramRunner<com.intellij.execution.configurations.RunnerSettings> {
  /** Python run configurations are debugged by this runner; the stand-in host has none. */
  @Override
  public boolean canRun(String executorId, com.intellij.execution.configurations.RunProfile profile) { return false; }

  @Override
  public void execute(com.intellij.execution.runners.ExecutionEnvironment environment) throws com.intellij.execution.ExecutionException {
    throw new com.intellij.execution.ExecutionException("stand-in host: no Python run configurations to debug");
  }

  public static final String PY_DEBUG_RUNNER = "PyDebugRunner";

  @Override
  public String getRunnerId() { return PY_DEBUG_RUNNER; }

  /** Joins the console view, its execute handler and the debug process; returns the communication. */
  public static PythonDebugConsoleCommunication initDebugConsoleView(PythonConsoleView pydevConsoleView,
                                                                      PydevDebugConsoleExecuteActionHandler consoleExecuteActionHandler,
                                                                      PyDebugProcess debugProcess,
                                                                      ProcessHandler processHandler,
                                                                      PythonDebugConsoleCommunication consoleCommunication,
                                                                      XDebugSession session) {
    // debugProcess, processHandler and session go unused here, unlike the plug-in's runner, which
    // ties the console to the session.
    pydevConsoleView.setConsoleCommunication(consoleCommunication);
    consoleExecuteActionHandler.ipythonInPrompt();
    return consoleCommunication;
  }
}
