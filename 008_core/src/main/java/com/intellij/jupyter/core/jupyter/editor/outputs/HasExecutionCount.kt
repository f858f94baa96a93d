/*
 * Lets output keys that carry an execution count build a Jupyter execution-count holder and keep
 * it in step: shouldUpdate compares the holder's count with the key's, and
 * updateExecutionCountHolder then copies it over.
 */
@file:JvmName("HasExecutionCountKt")
@file:JvmMultifileClass

package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey

interface HasExecutionCount : NotebookOutputDataKey {
  val executionCount: Int?
}

fun HasExecutionCount.createExecutionCountHolder(): NotebookOutputComponentFactory.ExecutionCountHolder {
  return JupyterExecutionCountHolderImpl(executionCount)
}

fun HasExecutionCount.updateExecutionCountHolder(painter: NotebookOutputComponentFactory.ExecutionCountHolder?) {
  (painter as? JupyterExecutionCountHolderImpl)?.executionCount = executionCount
}

fun HasExecutionCount.shouldUpdate(painter: NotebookOutputComponentFactory.ExecutionCountHolder?): Boolean {
  // A null or non-Jupyter holder yields false, so such a holder is never reported as stale.
  return (painter as? JupyterExecutionCountHolderImpl)?.let {
    it.executionCount != executionCount
  } ?: false
}
