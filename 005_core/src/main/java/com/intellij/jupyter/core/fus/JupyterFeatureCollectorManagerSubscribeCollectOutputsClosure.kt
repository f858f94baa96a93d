/*
 * Listens for cells that stop executing and reports their results. The cell is found through the
 * pointer's ordinal, and one error event is sent for each error output. Exactly one finish event
 * is then sent, with its mime type and table type chosen from the outputs: empty, display data, or
 * anything else, which counts as plain text.
 */
package com.intellij.jupyter.core.fus

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.nbformat.JupyterDisplayDataOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterErrorOutput
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import java.time.ZonedDateTime

class JupyterFeatureCollectorManagerSubscribeCollectOutputsClosure internal constructor() : CellExecutionListener {
  override fun executionStopped(
    cellPointer: NotebookIntervalPointer,
    notebook: BackedNotebookVirtualFile,
    jupyterStatus: JupyterExecutionStatus,
    endTime: ZonedDateTime
  ) {
    // Returns without reporting if the pointer no longer resolves or no cell exists at that
    // ordinal.
    val jupyterCell = cellPointer.get()?.ordinal?.let {
      notebook.notebook.getCellOrNull(it)
    } ?: return

    val outputs = jupyterCell.outputs?.outputs ?: return

    // Error events do not stop the finish event below, so a cell with one error output produces
    // two events.
    outputs.asSequence()
      .filterIsInstance<JupyterErrorOutput>()
      .forEach { output ->
        JupyterFeaturesCollector.executionFinishError(
          errorType = JupyterErrorType.parse(output.ename),
          startTime = jupyterCell.executionStartTime,
          endTime = endTime,
        )
      }

    // No outputs at all is reported as the EMPTY mime type with no table data.
    if (outputs.isEmpty()) {
      JupyterFeaturesCollector.executionFinish(
        jupyterStatus = jupyterStatus,
        mimeType = MimeType.EMPTY,
        tableDataType = "NOT_ANY",
        startTime = jupyterCell.executionStartTime,
        endTime = endTime,
      )
    }
    else if (outputs.filterIsInstance<JupyterDisplayDataOutput>().isNotEmpty()) {
      // Only the first display-data output is inspected, even if several exist.
      val output = outputs.firstOrNull { it is JupyterDisplayDataOutput }
      val jsonOutput = (output as? JupyterDisplayDataOutput)?.data?.json
      val mimeTypes = jsonOutput?.properties()?.map { it.key }.orEmpty()
      // Takes the first acceptable key, or else EMPTY when the data has no keys and UNKNOWN when
      // none of its keys is acceptable.
      val mostSupportMime = MimeType.getFirstAcceptableMimeType(mimeTypes) ?: if (mimeTypes.isEmpty()) MimeType.EMPTY else MimeType.UNKNOWN

      val tableType = TableDataTypeStringValueProvider.getTableDataType(jsonOutput, hasOutputInCurrentSession = true)
      JupyterFeaturesCollector.executionFinish(
        jupyterStatus = jupyterStatus,
        mimeType = mostSupportMime,
        tableDataType = tableType,
        startTime = jupyterCell.executionStartTime,
        endTime = endTime,
      )
    }
    else {
      // Outputs that are neither empty nor display data, such as errors or streams only, are
      // classed as plain text.
      JupyterFeaturesCollector.executionFinish(
        jupyterStatus = jupyterStatus,
        mimeType = MimeType.TEXT_PLAIN,
        tableDataType = "NOT_ANY",
        startTime = jupyterCell.executionStartTime,
        endTime = endTime,
      )
    }
  }
}
