// Stand-in for the host's range of document lines that a move up/down works on: startLine inclusive, endLine exclusive.
package com.intellij.codeInsight.editorActions.moveUpDown;

public class LineRange {
  public final int startLine;
  public final int endLine;

  public LineRange(int startLine, int endLine) {
    this.startLine = startLine;
    this.endLine = endLine;
  }

  @Override public String toString() { return "[" + startLine + ", " + endLine + ")"; }
}
