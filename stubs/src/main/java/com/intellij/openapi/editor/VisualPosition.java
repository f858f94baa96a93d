// Stand-in for the host's line/column position on screen (after folding and soft wraps).
package com.intellij.openapi.editor;

public class VisualPosition {
  public final int line;
  public final int column;

  public VisualPosition(int line, int column) {
    this.line = line;
    this.column = column;
  }

  public int getLine() { return line; }
  public int getColumn() { return column; }

  @Override public boolean equals(Object o) {
    return o instanceof VisualPosition p && p.line == line && p.column == column;
  }
  @Override public int hashCode() { return 31 * line + column; }
  @Override public String toString() { return "VisualPosition: (" + line + ", " + column + ")"; }
}
