// Stand-in for the host's console history: the inputs a console ran, and the action that browses them.
package com.intellij.execution.console;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;

public class ConsoleHistoryController {
  private final Object rootType;
  private final String persistenceId;
  private final LanguageConsoleView console;
  private final AnAction browseHistory = new DumbAwareAction("Browse History") {
    @Override
    public void actionPerformed(AnActionEvent e) {
      // Throws, where the host shows a popup of past inputs.
      throw new UnsupportedOperationException("stand-in host: no history popup");
    }
  };

  public ConsoleHistoryController(Object rootType, String persistenceId, LanguageConsoleView console) {
    this.rootType = rootType;
    this.persistenceId = persistenceId;
    this.console = console;
  }

  /** The stand-in host keeps no history on disk, so there is nothing to load. */
  public void install() { }

  public AnAction getBrowseHistory() { return browseHistory; }
}
