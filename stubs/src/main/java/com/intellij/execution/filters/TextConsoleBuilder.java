// Stand-in for the host's console builder: a plain text console that shows a process's output.
package com.intellij.execution.filters;

import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.util.Key;
import javax.swing.JComponent;
import javax.swing.JTextArea;

public class TextConsoleBuilder {
  public ConsoleView getConsole() {
    JTextArea area = new JTextArea();
    area.setEditable(false);
    return new ConsoleView() {
      @Override
      public void attachToProcess(ProcessHandler processHandler) {
        processHandler.addProcessListener(new ProcessListener() {
          @Override
          public void onTextAvailable(ProcessEvent event, Key outputType) { area.append(event.getText()); }
        });
      }
      @Override
      public void print(String text, com.intellij.execution.ui.ConsoleViewContentType contentType) { area.append(text); }
      @Override
      public JComponent getComponent() { return area; }
    };
  }
}
