// Stand-in for the host's line/column position in the document.
package com.intellij.openapi.editor;

public class LogicalPosition implements Comparable<LogicalPosition> {
  public final int line;
  public final int column;

  public LogicalPosition(int line, int column) {
    this.line = line;
    this.column = column;
  }

  public int getLine() { return line; }
  public int getColumn() { return column; }

  @Override public boolean equals(Object o) {
    return o instanceof LogicalPosition p && p.line == line && p.column == column;
  }
  @Override public int hashCode() { return 31 * line + column; }
  @Override public int compareTo(LogicalPosition o) { return line != o.line ? Integer.compare(line, o.line) : Integer.compare(column, o.column); }
  @Override public String toString() { return "LogicalPosition: (" + line + ", " + column + ")"; }
}
