// Stand-in for the Python plug-in's console view of a Python console: the file its input is typed in and its communication.
package com.jetbrains.python.console;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.python.console.pydev.ConsoleCommunication;

public class PythonConsoleView {
  public static final com.intellij.openapi.util.Key<Boolean> CONSOLE_KEY = com.intellij.openapi.util.Key.create("PYDEV_CONSOLE_KEY");
  private final VirtualFile virtualFile;
  private ConsoleCommunication consoleCommunication;

  public PythonConsoleView(VirtualFile virtualFile) { this.virtualFile = virtualFile; }

  public VirtualFile getVirtualFile() { return virtualFile; }

  public ConsoleCommunication getConsoleCommunication() { return consoleCommunication; }

  public void setConsoleCommunication(ConsoleCommunication communication) { this.consoleCommunication = communication; }
}
