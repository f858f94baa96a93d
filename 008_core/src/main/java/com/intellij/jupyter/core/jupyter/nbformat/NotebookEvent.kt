/*
 * Closed set of output events: creation carries the output, while removal and update also carry
 * its index.
 */
package com.intellij.jupyter.core.jupyter.nbformat

sealed class NotebookEvent {
  class OutputCreated(val output: JupyterOutput) : NotebookEvent()
  class OutputRemoved(val index: Int, val output: JupyterOutput) : NotebookEvent()
  class OutputUpdated(val index: Int, val output: JupyterOutput) : NotebookEvent()
}
