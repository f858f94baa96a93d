// Stand-in for the Python plug-in's root type of Python console histories.
package com.jetbrains.python.console;

public final class PyConsoleRootType {
  private static final PyConsoleRootType INSTANCE = new PyConsoleRootType();

  public static PyConsoleRootType getInstance() { return INSTANCE; }
}
