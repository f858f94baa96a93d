// Stand-in for the host's text comparison of a diff viewer: changed line ranges of two or three texts.
package com.intellij.diff.tools.util.text;

import com.intellij.diff.comparison.CancellationChecker;
import com.intellij.diff.comparison.ComparisonMergeUtil;
import com.intellij.diff.comparison.iterables.DiffIterableUtil;
import com.intellij.diff.fragments.LineFragment;
import com.intellij.diff.fragments.LineFragmentImpl;
import com.intellij.diff.fragments.MergeLineFragment;
import com.intellij.diff.util.MergeRange;
import com.intellij.diff.util.Range;
import com.intellij.openapi.progress.ProgressIndicator;
import java.util.ArrayList;
import java.util.List;

public class TextDiffProvider {
  private boolean highlightingDisabled;

  public boolean isHighlightingDisabled() { return highlightingDisabled; }
  public void setHighlightingDisabled(boolean disabled) { highlightingDisabled = disabled; }

  /**
   * The highlighting flag does not affect either compare in this stub, so changes are always
   * computed, while the host's provider returns null when highlighting is disabled.
   */
  public List<LineFragment> compare(CharSequence text1, CharSequence text2, ProgressIndicator indicator) {
    String[] lines1 = lines(text1), lines2 = lines(text2);
    int[] offsets1 = lineOffsets(text1, lines1), offsets2 = lineOffsets(text2, lines2);
    List<LineFragment> result = new ArrayList<>();
    // Fragments never get inner ranges in this stub.
    DiffIterableUtil.diff(lines1, lines2, indicator::checkCanceled).changes().forEachRemaining((Range r) -> result.add(
      new LineFragmentImpl(r.start1, r.end1, r.start2, r.end2, offsets1[r.start1], offsets1[r.end1], offsets2[r.start2], offsets2[r.end2])));
    return result;
  }

  /** Changes of the left and right texts against the base (text2). */
  public List<MergeLineFragment> compare(CharSequence text1, CharSequence text2, CharSequence text3, ProgressIndicator indicator) {
    CancellationChecker checker = indicator::checkCanceled;
    String[] base = lines(text2);
    List<MergeLineFragment> result = new ArrayList<>();
    for (MergeRange range : ComparisonMergeUtil.buildSimple(DiffIterableUtil.diff(base, lines(text1), checker),
                                                            DiffIterableUtil.diff(base, lines(text3), checker), checker)) {
      result.add(new MergeLineFragment(range));
    }
    return result;
  }

  private static String[] lines(CharSequence text) { return text.toString().split("\n", -1); }

  /** Start offset of each line, and the text length after the last. */
  private static int[] lineOffsets(CharSequence text, String[] lines) {
    int[] offsets = new int[lines.length + 1];
    for (int i = 0; i < lines.length; i++) offsets[i + 1] = Math.min(offsets[i] + lines[i].length() + 1, text.length());
    return offsets;
  }
}
