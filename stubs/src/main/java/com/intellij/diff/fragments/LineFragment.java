// Stand-in for the host's changed range of two texts, by lines and offsets.
package com.intellij.diff.fragments;

import java.util.List;

public interface LineFragment extends DiffFragment {
  int getStartLine1();
  int getEndLine1();
  int getStartLine2();
  int getEndLine2();
  /** The changed ranges within the lines, or null where they were not computed. */
  List<DiffFragment> getInnerFragments();
}
