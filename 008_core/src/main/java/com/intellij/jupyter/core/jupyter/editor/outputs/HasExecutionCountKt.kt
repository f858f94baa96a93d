/*
 * Gutter-painter counterpart of the holder extensions: a painter is built from the key's execution
 * count, offset by topBorderHeight, and later updates or change checks act only on Jupyter gutter
 * painters, ignoring other or null painters.
 */
@file:JvmName("HasExecutionCountKt")
@file:JvmMultifileClass

package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory

fun HasExecutionCount.createGutterPainter(topBorderHeight: Int = 0): NotebookOutputComponentFactory.GutterPainter {
  return JupyterExecutionCountGutterPainter(executionCount, topBorderHeight)
}

fun HasExecutionCount.updateGutterPainter(painter: NotebookOutputComponentFactory.GutterPainter?) {
  (painter as? JupyterExecutionCountGutterPainter)?.let { it.executionCount = executionCount }
}

fun HasExecutionCount.shouldUpdate(painter: NotebookOutputComponentFactory.GutterPainter?): Boolean {
  return painter is JupyterExecutionCountGutterPainter && painter.executionCount != executionCount
}
