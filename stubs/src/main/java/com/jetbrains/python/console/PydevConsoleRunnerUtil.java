// Stand-in for the host Python plug-in's console helpers.
package com.jetbrains.python.console;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

public final class PydevConsoleRunnerUtil {
  /** Set on the virtual file of a Python console's editor. */
  public static final Key<Boolean> CONSOLE_KEY = Key.create("PYDEV_CONSOLE_KEY");

  private PydevConsoleRunnerUtil() { }

  /** Makes the Python process write its standard output in UTF-8 unless the environment already says otherwise. */
  public static void setCorrectStdOutEncoding(java.util.Map<String, String> envs) {
    envs.putIfAbsent("PYTHONIOENCODING", "utf-8");
  }

  public static boolean isConsoleView(VirtualFile file) {
    return file != null && Boolean.TRUE.equals(file.getUserData(CONSOLE_KEY));
  }
}
