// Stand-in for the host's extended folding model.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.FoldRegion;
import com.intellij.openapi.editor.FoldingModel;

public interface FoldingModelEx extends FoldingModel {
  void runBatchFoldingOperation(Runnable operation, boolean moveCaretFromCollapsedRegion);
  void runBatchFoldingOperation(Runnable operation, boolean allowMovingCaret, boolean keepRelativeCaretPosition);
  /** A region shown as its placeholder; one that never expands stays folded. */
  FoldRegion createFoldRegion(int startOffset, int endOffset, String placeholder, com.intellij.openapi.editor.FoldingGroup group, boolean neverExpands);
  /** Calls the listener after folding changes until parentDisposable is disposed. */
  /** A region over whole lines that the renderer draws; null when it overlaps another region. */
  com.intellij.openapi.editor.CustomFoldRegion addCustomLinesFolding(int startLine, int endLine, com.intellij.openapi.editor.CustomFoldRegionRenderer renderer);
  void addListener(FoldingListener listener, com.intellij.openapi.Disposable parentDisposable);
}
