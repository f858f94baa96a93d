// Stand-in for the host Python plug-in's console helpers.
package com.jetbrains.python.console;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

public final class PydevConsoleRunnerUtil {
  /** Set on the virtual file of a Python console's editor. */
  public static final Key<Boolean> CONSOLE_KEY = Key.create("PYDEV_CONSOLE_KEY");

  private PydevConsoleRunnerUtil() { }

  public static boolean isConsoleView(VirtualFile file) {
    return file != null && Boolean.TRUE.equals(file.getUserData(CONSOLE_KEY));
  }
}
