// Stand-in for the Python plug-in's per-project debugger options.
package com.jetbrains.python.debugger;

import com.intellij.openapi.project.Project;

public class PyDebuggerOptionsProvider {
  private boolean runDebuggerInServerMode;

  public static PyDebuggerOptionsProvider getInstance(Project project) { return project.getService(PyDebuggerOptionsProvider.class); }

  /** Whether the IDE listens and the debugged process connects to it (rather than the other way round). */
  public boolean isRunDebuggerInServerMode() { return runDebuggerInServerMode; }

  public void setRunDebuggerInServerMode(boolean value) { runDebuggerInServerMode = value; }
}
