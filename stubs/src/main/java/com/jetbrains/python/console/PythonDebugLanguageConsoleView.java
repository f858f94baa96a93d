// Stand-in for the Python plug-in's console of a debug session: the process output and the Python console view beside it.
package com.jetbrains.python.console;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.LightVirtualFile;

public class PythonDebugLanguageConsoleView extends ConsoleViewImpl {
  private final PythonConsoleView pydevConsoleView;

  public PythonDebugLanguageConsoleView(Project project) {
    super(project, null, true, false);
    pydevConsoleView = new PythonConsoleView(new LightVirtualFile("Python Debug Console.py", ""));
  }

  public PythonConsoleView getPydevConsoleView() { return pydevConsoleView; }
}
