// Stand-in for the host Python debugger's position in a Python file (path and line).
package com.jetbrains.python.debugger;

public abstract class PySourcePosition {
  private final String file;
  private final int line;

  protected PySourcePosition(String file, int line) { this.file = file; this.line = line; }

  public String getFile() { return file; }

  public int getLine() { return line; }
}
