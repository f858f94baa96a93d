// Stand-in for the Python plug-in's helpers locator: the helpers folder is -Dpython.helpers (default "helpers" in the working directory).
package com.jetbrains.python;

import java.io.File;

public final class PythonHelpersLocator {
  private PythonHelpersLocator() {}

  public static File getHelpersRoot() { return new File(System.getProperty("python.helpers", "helpers")).getAbsoluteFile(); }

  public static String findPathStringInHelpers(String resourceName) { return new File(getHelpersRoot(), resourceName).getPath(); }
}
