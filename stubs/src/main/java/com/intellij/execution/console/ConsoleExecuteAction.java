// Stand-in for the host's console execute action: hands the console to its execute handler.
package com.intellij.execution.console;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;

public class ConsoleExecuteAction extends DumbAwareAction {
  private final LanguageConsoleView console;
  private final BaseConsoleExecuteActionHandler handler;

  public ConsoleExecuteAction(LanguageConsoleView console, BaseConsoleExecuteActionHandler handler) {
    super("Execute");
    this.console = console;
    this.handler = handler;
  }

  @Override
  public void actionPerformed(AnActionEvent e) { handler.runExecuteAction(console); }
}
