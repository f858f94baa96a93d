// Stand-in for the Python plug-in's builder of a debug session's console.
package com.jetbrains.python.console;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;

public class PyDebugConsoleBuilder {
  private final Project project;
  private final Sdk sdk;

  public PyDebugConsoleBuilder(Project project, Sdk sdk) {
    this.project = project;
    this.sdk = sdk;
  }

  public ConsoleView getConsole() { return new PythonDebugLanguageConsoleView(project); }
}
