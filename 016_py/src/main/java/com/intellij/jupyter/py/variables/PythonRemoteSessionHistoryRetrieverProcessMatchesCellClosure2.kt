/*
 * Writes a text output into a notebook cell, then runs a refresh callback. The object is a suspend
 * function of a coroutine scope, so it can be launched directly.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.V4JupyterOutputSchema
import kotlinx.coroutines.CoroutineScope

// Appends the match output to the cell, creating the outputs if the cell has none yet
internal class PythonRemoteSessionHistoryRetrieverProcessMatchesCellClosure2(
  private val jupyterCell: JupyterCell,
  private val matchOutput: String,
  private val outputUpdater: () -> Unit
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Creates a V4-schema outputs container when the cell has none and stores it on the cell, so
    // later calls append to the same container.
    val outputs = jupyterCell.outputs ?: JupyterOutputsBase(schema = V4JupyterOutputSchema).also {
      jupyterCell.outputs = it
    }
    JupyterStreamOutput.fromText(matchOutput).copyTo(outputs, null)
    // Runs only after the copy, so the updater sees the new output.
    outputUpdater()
  }
}
