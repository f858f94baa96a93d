// Stand-in for the Python plug-in's handler of code entered in a debug console: keeps the IPython input prompt ("In[n]: ").
package com.jetbrains.python.debugger;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.jetbrains.python.console.pydev.ConsoleCommunication;

/**
 * Stores its collaborators and the prompt text only; ipythonInPrompt() builds "In[n]: " from the
 * count, e.g. count 3 gives "In[3]: ".
 */
public class PydevDebugConsoleExecuteActionHandler {
  private final ConsoleView consoleView;
  private final ProcessHandler processHandler;
  private final ConsoleCommunication consoleCommunication;
  private volatile int ipythonInputPromptCount = 1;
  private volatile String prompt;

  public PydevDebugConsoleExecuteActionHandler(ConsoleView consoleView, ProcessHandler processHandler, ConsoleCommunication consoleCommunication) {
    this.consoleView = consoleView;
    this.processHandler = processHandler;
    this.consoleCommunication = consoleCommunication;
  }

  public ConsoleCommunication getConsoleCommunication() { return consoleCommunication; }

  /** Shows the numbered input prompt. */
  public void ipythonInPrompt() { ipythonInPrompt("In[" + ipythonInputPromptCount + "]: "); }

  public void ipythonInPrompt(String prompt) { this.prompt = prompt; }

  public String getPrompt() { return prompt; }

  public void setIpythonInputPromptCount(int count) { ipythonInputPromptCount = count; }
}
