/*
 * Applies kernel messages for one executing notebook cell to that cell's model. Output and
 * display-data messages are added to the cell's outputs, creating a V4-schema output container
 * when none exists. A clear-output message either empties the outputs at once or, when it asks to
 * wait, sets a flag so the next output message clears them first. Execute replies and output
 * messages carrying an execution count set the cell's count. Every model change runs in an EDT
 * write action that blocks the calling thread until it finishes, followed by a notification to the
 * notebook.
 */
package com.intellij.jupyter.core.kernel.executor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.getExecutionCount
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterClearOutputMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.helper.toJupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.executionInfoUpdated
import com.intellij.jupyter.core.jupyter.nbformat.outputUpdated
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputs
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.V4JupyterOutputSchema
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project

class JupyterTaskCellOutputUpdater(
    val project: Project,
    val notebookFile: BackedNotebookVirtualFile,
    val intervalPointer: NotebookIntervalPointer,
) : JupyterTaskBaseCallback() {

  /**
   * Resolved afresh on each access, so it is null once the pointed-to cell no longer exists, and
   * the handlers then skip their changes.
   */
  private val jupyterCell: JupyterCell?
    get() = intervalPointer.get()?.toJupyterCell(notebookFile)

  // Set when a clear-output request asks to wait; outputs are cleared on the next update.
  private var waitClearOutput: Boolean = false

  override fun onUpdateOutput(message: JupyterMessage) {
    updateCellOutput(message)
  }

  override fun onDisplayData(message: JupyterMessage) {
    updateCellOutput(message)
  }

  override fun onClearOutput(message: JupyterMessage) {
    thisLogger().debug("Clear output received")
    val clearOutputMessage = JupyterClearOutputMessage(message)
    // With wait set, old outputs stay in place until new output arrives, and updateCellOutput
    // clears them just before applying it.
    if (clearOutputMessage.wait) {
      waitClearOutput = true
    }
    else {
      runBlockingMaybeCancellable {
        edtWriteAction {
          jupyterCell?.outputs = null
        }
      }
    }
  }

  override fun onExecuteReply(message: JupyterMessage) {
    // Replies without an execution count change nothing.
    val executionCount = message.getExecutionCount() ?: return
    runBlockingMaybeCancellable {
      edtWriteAction {
        jupyterCell?.let { jupyterCell ->
          thisLogger().debug("Execution reply received. execution count: $executionCount")
          jupyterCell.executionCount = executionCount
          // The count is already set at this point, so a missing notebook only skips the
          // notification.
          val newNotebook = notebookFile.notebookOrNull ?: return@edtWriteAction
          newNotebook.executionInfoUpdated(intervalPointer)
        }
      }
    }
  }

  private fun updateCellOutput(message: JupyterMessage) {
    thisLogger().debug("Receive update cell output: ${message.messageContent}")
    // The clear runs in its own write action before the update, so the incoming output lands in an
    // empty cell.
    if (waitClearOutput) {
      waitClearOutput = false
      thisLogger().debug("Clear output")
      runBlockingMaybeCancellable {
        edtWriteAction {
          jupyterCell?.outputs = null
        }
      }
    }
    // A missing cell drops the message, but any pending clear has already been used up by this
    // point.
    val jupyterCell: JupyterCell = jupyterCell ?: return
    val notebook: JupyterNotebook = notebookFile.notebook
    runBlockingMaybeCancellable {
      edtWriteAction {
        // After a clear, outputs is null, so a new empty container is stored on the cell before
        // the message is added.
        val outputs: JupyterOutputs = jupyterCell.outputs
                                      ?: JupyterOutputsBase(schema = V4JupyterOutputSchema).also { jupyterCell.outputs = it }
        outputs.update(message)
        val executionCount: Int? = message.getExecutionCount()
        notebook.outputUpdated(intervalPointer)
        // Output messages without a count leave the cell's count unchanged and send no
        // execution-info notification.
        if (executionCount != null) {
          jupyterCell.executionCount = executionCount
          notebook.executionInfoUpdated(intervalPointer)
        }
      }
    }
  }
}
