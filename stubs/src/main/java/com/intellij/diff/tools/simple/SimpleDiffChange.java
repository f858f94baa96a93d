// Stand-in for the host's one change of a two-sided diff viewer: a line fragment, its kind and its state.
package com.intellij.diff.tools.simple;

import com.intellij.diff.fragments.LineFragment;
import com.intellij.diff.util.Side;
import com.intellij.diff.util.TextDiffType;

public class SimpleDiffChange {
  private final int index;
  private final LineFragment fragment;
  private boolean excluded;
  private boolean skipped;

  public SimpleDiffChange(int index, LineFragment fragment) {
    this.index = index;
    this.fragment = fragment;
  }

  public int getIndex() { return index; }
  public LineFragment getFragment() { return fragment; }
  public int getStartLine(Side side) { return side.getStartLine(fragment); }
  public int getEndLine(Side side) { return side.getEndLine(fragment); }

  /** Lines only on the right were inserted, lines only on the left deleted, else modified. */
  public TextDiffType getDiffType() {
    boolean left = fragment.getStartLine1() != fragment.getEndLine1();
    boolean right = fragment.getStartLine2() != fragment.getEndLine2();
    return left && right ? TextDiffType.MODIFIED : left ? TextDiffType.DELETED : TextDiffType.INSERTED;
  }

  public boolean isExcluded() { return excluded; }
  public void setExcluded(boolean excluded) { this.excluded = excluded; }
  public boolean isSkipped() { return skipped; }
  public void setSkipped(boolean skipped) { this.skipped = skipped; }
}
