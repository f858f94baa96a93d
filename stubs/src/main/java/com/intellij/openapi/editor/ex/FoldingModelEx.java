// Stand-in for the host's extended folding model.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.FoldingModel;

public interface FoldingModelEx extends FoldingModel {
  void runBatchFoldingOperation(Runnable operation, boolean moveCaretFromCollapsedRegion);
}
