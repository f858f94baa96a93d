/*
 * Holds a cell's outputs, which change through kernel messages and through explicit create, clear,
 * replace and copy calls. Each method that changes the outputs returns the NotebookEvents it
 * produced, so callers can pass them on.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ArrayNode
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage

interface JupyterOutputs {
  /**
   * Nullable, so a holder may have no backing JSON array.
   */
  val json: ArrayNode?
  val outputs: List<JupyterOutput>
  fun update(message: JupyterMessage): List<NotebookEvent>
  /**
   * Returns one OutputCreated event per output created in the target.
   */
  fun copyTo(outputs: JupyterOutputs): List<NotebookEvent.OutputCreated>
  fun clear(): List<NotebookEvent>
  fun createErrorOutput(ename: String, evalue: String, traceback: List<String>): NotebookEvent.OutputCreated
  fun createStreamOutput(name: String, text: List<String>): NotebookEvent.OutputCreated
  /**
   * The init callback receives the newly created output so the caller can fill in its data.
   */
  fun createDisplayDataOutput(indexOfDisplay: Int?, init: (JupyterDisplayDataOutput) -> Unit): NotebookEvent.OutputCreated
  fun createExecuteResultOutput(executionCount: Int, init: (JupyterExecuteResultOutput) -> Unit): NotebookEvent.OutputCreated
  fun replaceOutputs(outputs: List<JupyterOutput>): List<NotebookEvent>
  fun copy(): JupyterOutputs
}
