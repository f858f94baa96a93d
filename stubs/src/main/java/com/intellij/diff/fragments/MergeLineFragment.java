// Stand-in for the host's changed range of three texts, by lines.
package com.intellij.diff.fragments;

import com.intellij.diff.util.MergeRange;
import com.intellij.diff.util.ThreeSide;

public class MergeLineFragment {
  private final int[] starts;
  private final int[] ends;

  public MergeLineFragment(MergeRange range) {
    starts = new int[]{range.start1, range.start2, range.start3};
    ends = new int[]{range.end1, range.end2, range.end3};
  }

  public int getStartLine(ThreeSide side) { return starts[side.getIndex()]; }
  public int getEndLine(ThreeSide side) { return ends[side.getIndex()]; }
}
