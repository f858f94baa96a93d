/*
 * Extensions that let a HasExecutionCount create, refresh and compare the execution-count holder
 * shown with an output; update and shouldUpdate ignore holders of any other type.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory

fun HasExecutionCount.createExecutionCountHolder(): NotebookOutputComponentFactory.ExecutionCountHolder {
  return JupyterExecutionCountHolderImpl(executionCount)
}

fun HasExecutionCount.updateExecutionCountHolder(painter: NotebookOutputComponentFactory.ExecutionCountHolder?) {
  (painter as? JupyterExecutionCountHolderImpl)?.executionCount = executionCount
}

fun HasExecutionCount.shouldUpdate(painter: NotebookOutputComponentFactory.ExecutionCountHolder?): Boolean {
  return (painter as? JupyterExecutionCountHolderImpl)?.let {
    // A null or foreign holder yields false.
    it.executionCount != executionCount
  } ?: false
}
