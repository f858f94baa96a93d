// Stand-in for the host's side of a two-sided diff.
package com.intellij.diff.util;

import com.intellij.diff.fragments.LineFragment;

public enum Side {
  LEFT, RIGHT;

  public <T> T select(T left, T right) { return this == LEFT ? left : right; }
  public int getStartOffset(LineFragment fragment) { return this == LEFT ? fragment.getStartOffset1() : fragment.getStartOffset2(); }
  public int getEndOffset(LineFragment fragment) { return this == LEFT ? fragment.getEndOffset1() : fragment.getEndOffset2(); }
  public int getStartLine(LineFragment fragment) { return this == LEFT ? fragment.getStartLine1() : fragment.getStartLine2(); }
  public int getEndLine(LineFragment fragment) { return this == LEFT ? fragment.getEndLine1() : fragment.getEndLine2(); }
}
