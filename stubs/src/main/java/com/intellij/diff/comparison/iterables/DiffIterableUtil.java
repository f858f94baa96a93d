// Stand-in for the host's sequence comparison: the changed ranges between two arrays, by a longest
// common subsequence of equal elements.
package com.intellij.diff.comparison.iterables;

import com.intellij.diff.comparison.CancellationChecker;
import com.intellij.diff.util.Range;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class DiffIterableUtil {
  private DiffIterableUtil() { }

  public static FairDiffIterable diff(Object[] data1, Object[] data2, CancellationChecker indicator) {
    int n = data1.length, m = data2.length;
    // Full (n+1) by (m+1) table with no size limit: unlike the host's comparison, this stub never
    // throws DiffTooBigException on large inputs.
    int[][] lcs = new int[n + 1][m + 1];
    for (int i = n - 1; i >= 0; i--) {
      indicator.checkCanceled();
      for (int j = m - 1; j >= 0; j--) {
        lcs[i][j] = Objects.equals(data1[i], data2[j]) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
      }
    }
    List<Range> changes = new ArrayList<>();
    int i = 0, j = 0, start1 = 0, start2 = 0;
    while (i < n || j < m) {
      if (i < n && j < m && Objects.equals(data1[i], data2[j])) {
        if (start1 < i || start2 < j) changes.add(new Range(start1, i, start2, j));
        i++; j++;
        start1 = i; start2 = j;
      }
      else if (j < m && (i == n || lcs[i][j + 1] >= lcs[i + 1][j])) j++;
      else i++;
    }
    if (start1 < n || start2 < m) changes.add(new Range(start1, n, start2, m));
    return new FairDiffIterable(n, m, changes);
  }
}
