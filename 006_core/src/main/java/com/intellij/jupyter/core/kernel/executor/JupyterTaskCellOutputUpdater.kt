/*
 * Applies one cell's kernel execution messages to the in-memory notebook model. Output and display
 * messages are merged into the cell's outputs, and execute replies set its execution count. A
 * clear_output either empties the outputs at once or, with wait, sets a flag so they are emptied
 * just before the next output arrives. Each change runs in an EDT write action, and the calling
 * thread blocks until it finishes. The cell is looked up again from the interval pointer on every
 * access, so updates for a removed cell do nothing.
 */
package com.intellij.jupyter.core.kernel.executor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.executionCount
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterClearOutputMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.helper.toJupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.executionInfoUpdated
import com.intellij.jupyter.core.jupyter.nbformat.outputUpdated
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.V4JupyterOutputSchema
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project

class JupyterTaskCellOutputUpdater(val project: Project,
                                   val notebookFile: BackedNotebookVirtualFile,
                                   val intervalPointer: NotebookIntervalPointer
) : JupyterTaskBaseCallback() {

  // Set when a clear_output with wait=true arrives; outputs are cleared right before the next output is applied
  private var waitClearOutput = false
  /**
   * Not cached: each read resolves the pointer again and gives null once the interval is gone.
   */
  private val jupyterCell: JupyterCell?
    get() {
      val interval = intervalPointer.get() ?: return null
      return interval.toJupyterCell(notebookFile)
    }

  override fun onUpdateOutput(message: JupyterMessage) {
    updateCellOutput(message)
  }


  override fun onDisplayData(message: JupyterMessage) {
    updateCellOutput(message)
  }

  override fun onClearOutput(message: JupyterMessage) {
    val wait = JupyterClearOutputMessage(message).wait
    // With wait, the current outputs stay visible until replacement output arrives, which avoids
    // flicker.
    if (wait) {
      waitClearOutput = true
      return
    }
    runBlockingMaybeCancellable {
      edtWriteAction {
        jupyterCell?.outputs = null
      }
    }
  }

  override fun onExecuteReply(message: JupyterMessage) {
    // Replies that carry no execution count change nothing.
    val executionCount = message.executionCount ?: return
    runBlockingMaybeCancellable {
      edtWriteAction {
        val cell = jupyterCell ?: return@edtWriteAction
        cell.executionCount = executionCount
        // The nullable lookup lets a reply for a notebook that is not loaded still set the cell's
        // count without failing.
        val notebook = notebookFile.notebookOrNull
        if (notebook != null) {
          notebook.executionInfoUpdated(intervalPointer)
        }
      }
    }
  }


  private fun updateCellOutput(message: JupyterMessage) {
    // The deferred clear is applied once and then reset, so only the first output after a waiting
    // clear_output wipes earlier outputs.
    if (waitClearOutput) {
      waitClearOutput = false
      runBlockingMaybeCancellable {
        edtWriteAction {
          jupyterCell?.outputs = null
        }
      }
    }
    // The cell is resolved after the clear, so the outputs written below start from the emptied
    // state.
    val cell = jupyterCell ?: return
    val notebook = notebookFile.notebook
    runBlockingMaybeCancellable {
      edtWriteAction {
        // A cell that has no outputs gets a fresh V4-schema container before the message is merged
        // in.
        val outputs = cell.outputs ?: JupyterOutputsBase(schema = V4JupyterOutputSchema).also { cell.outputs = it }
        outputs.update(message)
        val executionCount = message.executionCount
        notebook.outputUpdated(intervalPointer)
        // Output messages may also carry an execution count; execution info is refreshed only when
        // one is present.
        if (executionCount != null) {
          cell.executionCount = executionCount
          notebook.executionInfoUpdated(intervalPointer)
        }
      }
    }
  }
}
