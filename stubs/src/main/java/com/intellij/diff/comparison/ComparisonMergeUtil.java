// Stand-in for the host's three-way comparison: joins the changes of base-to-left and base-to-right
// into merge ranges over left, base and right.
package com.intellij.diff.comparison;

import com.intellij.diff.comparison.iterables.FairDiffIterable;
import com.intellij.diff.util.MergeRange;
import com.intellij.diff.util.Range;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ComparisonMergeUtil {
  private ComparisonMergeUtil() { }

  /** Both iterables start from the base sequence (their first side). */
  public static List<MergeRange> buildSimple(FairDiffIterable fragments1, FairDiffIterable fragments2, CancellationChecker indicator) {
    record Change(int side, Range range) { }
    List<Change> all = new ArrayList<>();
    fragments1.changes().forEachRemaining(r -> all.add(new Change(0, r)));
    fragments2.changes().forEachRemaining(r -> all.add(new Change(1, r)));
    all.sort(Comparator.comparingInt((Change c) -> c.range().start1).thenComparingInt(c -> c.range().end1));

    List<MergeRange> result = new ArrayList<>();
    int[] deltaBefore = new int[2];
    int index = 0;
    while (index < all.size()) {
      indicator.checkCanceled();
      int baseStart = all.get(index).range().start1;
      int baseEnd = all.get(index).range().end1;
      int[] groupDelta = new int[2];
      while (index < all.size() && all.get(index).range().start1 <= baseEnd) {
        Range r = all.get(index).range();
        baseEnd = Math.max(baseEnd, r.end1);
        groupDelta[all.get(index).side()] += (r.end2 - r.start2) - (r.end1 - r.start1);
        index++;
      }
      result.add(new MergeRange(baseStart + deltaBefore[0], baseEnd + deltaBefore[0] + groupDelta[0],
                                baseStart, baseEnd,
                                baseStart + deltaBefore[1], baseEnd + deltaBefore[1] + groupDelta[1]));
      deltaBefore[0] += groupDelta[0];
      deltaBefore[1] += groupDelta[1];
    }
    return result;
  }
}
