// Stand-in for the host's side of a three-sided diff.
package com.intellij.diff.util;

import java.util.List;

public enum ThreeSide {
  LEFT, BASE, RIGHT;

  public int getIndex() { return ordinal(); }
  public <T> T select(List<T> list) { return list.get(ordinal()); }
}
