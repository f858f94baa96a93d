/*
 * Helpers that read text from a cell's outputs, and that find or clear a cell through an interval
 * pointer.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.notebooks.visualization.NotebookIntervalPointer

fun JupyterOutputs.errorMessage(): String? {
  // Outputs without text add empty strings, so a result made only of newlines turns into null
  // through ifBlank.
  val text = outputs.filter { it.outputType == JupyterOutputType.ERROR }.joinToString("\n") { it.textForCopy ?: "" }
  return text.ifBlank { null }
}
fun JupyterOutputs.stringOutputs(): String? {
  val text = outputs.joinToString("\n") { it.textForCopy ?: "" }
  return text.ifBlank { null }
}
fun JupyterOutputs.lastTextOutput(): String? {
  val messages = outputs.lastOrNull { it.outputType != JupyterOutputType.ERROR }
  return messages?.textForCopy
}

fun JupyterOutputs.lastTextOutputIfNotError(): String? {
  if (errorMessage() != null) return null

  return lastTextOutput()
}

fun JupyterNotebook.getCellByPointer(intervalPointer: NotebookIntervalPointer): JupyterCell? {
  // A pointer whose interval no longer exists yields null; otherwise the interval's ordinal is
  // used as the cell index.
  val interval = intervalPointer.get() ?: return null
  return getCellOrNull(interval.ordinal)
}

fun JupyterNotebook.clearCellOutput(intervalPointer: NotebookIntervalPointer) {
  val cell = getCellByPointer(intervalPointer) ?: return
  // Count, outputs and timings are reset together, then both output and execution-info listeners
  // are told.
  cell.executionCount = null
  cell.outputs = null
  cell.executionStartTime = null
  cell.executionEndTime = null

  outputUpdated(intervalPointer)
  executionInfoUpdated(intervalPointer)
}
