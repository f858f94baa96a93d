// Stand-in for the host's changed index ranges of three sequences (left, base, right).
package com.intellij.diff.util;

public class MergeRange {
  public final int start1, end1, start2, end2, start3, end3;

  public MergeRange(int start1, int end1, int start2, int end2, int start3, int end3) {
    this.start1 = start1; this.end1 = end1; this.start2 = start2; this.end2 = end2; this.start3 = start3; this.end3 = end3;
  }

  @Override public boolean equals(Object o) {
    return o instanceof MergeRange r && r.start1 == start1 && r.end1 == end1 && r.start2 == start2 && r.end2 == end2
           && r.start3 == start3 && r.end3 == end3;
  }

  @Override public int hashCode() { return ((((start1 * 31 + end1) * 31 + start2) * 31 + end2) * 31 + start3) * 31 + end3; }

  @Override public String toString() {
    return "[" + start1 + ", " + end1 + ") - [" + start2 + ", " + end2 + ") - [" + start3 + ", " + end3 + ")";
  }
}
