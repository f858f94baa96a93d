// Stand-in for the Python plug-in's data of a console file: whether its input is IPython.
package com.jetbrains.python.parsing.console;

public class PythonConsoleData {
  private boolean iPythonEnabled;

  public boolean isIPythonEnabled() { return iPythonEnabled; }
  public void setIPythonEnabled(boolean enabled) { iPythonEnabled = enabled; }
}
