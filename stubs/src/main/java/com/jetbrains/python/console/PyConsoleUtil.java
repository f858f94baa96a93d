// Stand-in for the Python plug-in's console helpers: marks a console's input file as IPython input.
package com.jetbrains.python.console;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

public final class PyConsoleUtil {
  public static final Key<Boolean> IPYTHON = Key.create("PyIPythonConsole");
  public static final Key<com.jetbrains.python.parsing.console.PythonConsoleData> PYTHON_CONSOLE_DATA = Key.create("PYTHON_CONSOLE_DATA_KEY");

  public static void markIPython(VirtualFile file) {
    if (file != null) file.putUserData(IPYTHON, Boolean.TRUE);
  }

  public static boolean isIPython(VirtualFile file) { return file != null && Boolean.TRUE.equals(file.getUserData(IPYTHON)); }
}
