// Stand-in for the Python plug-in's helpers locator: the helpers folder is -Dpython.helpers (default "stubs/helpers" in the working directory, the stand-in helpers).
package com.jetbrains.python;

import java.io.File;

public final class PythonHelpersLocator {
  private PythonHelpersLocator() {}

  public static File getHelpersRoot() { return new File(System.getProperty("python.helpers", "stubs/helpers")).getAbsoluteFile(); }

  public static String findPathStringInHelpers(String resourceName) { return new File(getHelpersRoot(), resourceName).getPath(); }
}
