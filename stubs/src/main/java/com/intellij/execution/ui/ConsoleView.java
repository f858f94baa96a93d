// Stand-in for the host's console: a view of a process's output.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;
import javax.swing.JComponent;

public interface ConsoleView extends ExecutionConsole {
  void print(String text, ConsoleViewContentType contentType);
  void attachToProcess(ProcessHandler processHandler);
  /**
   * Null here; IntelliJ gives a component.
   */
  @Override default JComponent getComponent() { return null; }
}
