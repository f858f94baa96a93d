// Stand-in for the host's fold regions of an editor.
package com.intellij.openapi.editor;

public interface FoldingModel {
  FoldRegion addFoldRegion(int startOffset, int endOffset, String placeholderText);
  void removeFoldRegion(FoldRegion region);
  FoldRegion[] getAllFoldRegions();
  FoldRegion getCollapsedRegionAtOffset(int offset);
  void runBatchFoldingOperation(Runnable operation);
}
