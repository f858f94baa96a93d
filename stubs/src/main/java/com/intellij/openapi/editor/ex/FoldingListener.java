// Stand-in for the host's listener of an editor's folding changes.
package com.intellij.openapi.editor.ex;

public interface FoldingListener {
  /** Called after a batch of folding changes has been applied. */
  default void onFoldProcessingEnd() {}
}
