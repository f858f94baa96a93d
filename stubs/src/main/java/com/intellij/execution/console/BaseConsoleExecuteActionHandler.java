// Stand-in for the host's console execute handler: takes the input editor's text, clears the input and executes the text.
package com.intellij.execution.console;

import com.intellij.openapi.editor.Document;

public class BaseConsoleExecuteActionHandler {
  private final boolean preserveMarkup;

  public BaseConsoleExecuteActionHandler(boolean preserveMarkup) { this.preserveMarkup = preserveMarkup; }

  public void runExecuteAction(LanguageConsoleView console) {
    Document document = console.getEditorDocument();
    String text = document.getText();
    // Unlike the host's handler, the input is not copied to the history viewer first.
    document.setText("");
    execute(text, console);
  }

  protected void execute(String text, LanguageConsoleView console) { }
}
