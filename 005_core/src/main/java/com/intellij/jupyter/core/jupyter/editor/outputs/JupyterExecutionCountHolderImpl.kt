/*
 * Holds a cell output's execution count as a nullable value that callers can replace after
 * construction.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory

class JupyterExecutionCountHolderImpl(executionCount: Int?) : NotebookOutputComponentFactory.ExecutionCountHolder {
  override var executionCount: Int? = executionCount
}
