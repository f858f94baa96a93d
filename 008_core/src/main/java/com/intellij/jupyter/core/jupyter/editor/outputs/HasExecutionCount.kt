package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey

interface HasExecutionCount : NotebookOutputDataKey {
  /**
   * Passed as is to the gutter painter, null included.
   */
  val executionCount: Int?
}
