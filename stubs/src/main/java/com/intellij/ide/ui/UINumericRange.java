// Stand-in for the host's numeric range of a settings field: a default and inclusive bounds.
package com.intellij.ide.ui;

public final class UINumericRange {
  public final int initial;
  public final int min;
  public final int max;

  public UINumericRange(int initial, int min, int max) {
    this.initial = initial;
    this.min = min;
    this.max = max;
  }

  /** The value moved into the range. */
  public int fit(int value) { return Math.max(min, Math.min(max, value)); }
}
