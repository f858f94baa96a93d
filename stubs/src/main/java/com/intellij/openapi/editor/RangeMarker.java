// Stand-in for the host's range of a document; the stand-in does not move it with later edits.
package com.intellij.openapi.editor;

public interface RangeMarker {
  Document getDocument();
  int getStartOffset();
  int getEndOffset();
  // The stand-in marker does not move with edits, so it has no greediness to keep.
  default void setGreedyToLeft(boolean greedy) { }
  default void setGreedyToRight(boolean greedy) { }
}
