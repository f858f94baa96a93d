// Stand-in for the host's result of comparing two sequences: the changed ranges, in order.
package com.intellij.diff.comparison.iterables;

import com.intellij.diff.util.Range;
import java.util.Iterator;
import java.util.List;

public class FairDiffIterable {
  private final int length1;
  private final int length2;
  private final List<Range> changes;

  public FairDiffIterable(int length1, int length2, List<Range> changes) {
    this.length1 = length1; this.length2 = length2; this.changes = List.copyOf(changes);
  }

  public int getLength1() { return length1; }
  public int getLength2() { return length2; }
  public Iterator<Range> changes() { return changes.iterator(); }
}
