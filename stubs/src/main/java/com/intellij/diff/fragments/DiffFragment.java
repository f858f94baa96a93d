// Stand-in for the host's changed range of two texts, by offsets.
package com.intellij.diff.fragments;

public interface DiffFragment {
  int getStartOffset1();
  int getEndOffset1();
  int getStartOffset2();
  int getEndOffset2();
}
