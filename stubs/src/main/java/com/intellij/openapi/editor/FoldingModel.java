// Stand-in for the host's fold regions of an editor.
package com.intellij.openapi.editor;

public interface FoldingModel {
  FoldRegion addFoldRegion(int startOffset, int endOffset, String placeholderText);
  void removeFoldRegion(FoldRegion region);
  FoldRegion[] getAllFoldRegions();
  FoldRegion getCollapsedRegionAtOffset(int offset);

  /** The region spanning exactly these offsets, if any. */
  default FoldRegion getFoldRegion(int startOffset, int endOffset) {
    for (FoldRegion region : getAllFoldRegions()) {
      if (region.getStartOffset() == startOffset && region.getEndOffset() == endOffset) return region;
    }
    return null;
  }
  void runBatchFoldingOperation(Runnable operation);
}
