/*
 * Reports cell execution results to feature usage statistics when a task stops. For cell tasks
 * only, it looks up the cell's outputs and logs one error event per error output. It then logs one
 * finish event with the mapped status and the start and end times. That event also carries a MIME
 * type and a table data type, taken from the first display-data output when there is one.
 */
package com.intellij.jupyter.core.fus

import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.helper.toJupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterDisplayDataOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterErrorOutput
import com.intellij.jupyter.core.jupyter.nbformat.MimeType

class JupyterExecutionFusCollector : JupyterExecutionListener {

  override suspend fun taskStopped(task: JupyterExecutionTask, executorResult: JupyterTaskExecutorResult) {
    if (task is JupyterCellTask) {
      // Any missing step (pointer, interval, cell or outputs) ends the method without logging
      // anything.
      val cellPointer = task.cellPointer ?: return
      val interval = cellPointer.get() ?: return
      val cell = interval.toJupyterCell(task.notebookVirtualFile) ?: return
      val outputs = cell.outputs?.outputs ?: return

      outputs.filterIsInstance<JupyterErrorOutput>().forEach {
        val errorType = JupyterErrorType.parse(it.ename)
        JupyterFeaturesCollector.executionFinishError(errorType, cell.executionStartTime, cell.executionEndTime)
      }

      val executionStatus = when (executorResult) {
        is JupyterTaskExecutorResult.FinishedSuccessfully -> JupyterExecutionStatus.OK
        is JupyterTaskExecutorResult.Failed -> JupyterExecutionStatus.ERROR
        is JupyterTaskExecutorResult.Aborted -> JupyterExecutionStatus.ABORTED
      }

      // With no outputs, the event reports an EMPTY MIME type and "NOT_ANY" as the table type, and
      // the return skips the branches below.
      if (outputs.isEmpty()) {
        JupyterFeaturesCollector.executionFinish(executionStatus, MimeType.EMPTY, "NOT_ANY", cell.executionStartTime, cell.executionEndTime)
        return
      }

      val hasData = outputs.filterIsInstance<JupyterDisplayDataOutput>().isNotEmpty()
      if (hasData) {
        fun getFirstDataOutput() = outputs.firstOrNull { it is JupyterDisplayDataOutput } as? JupyterDisplayDataOutput

        val output = getFirstDataOutput()
        val availableMimeTypes = output?.data?.json?.properties()?.map { it.key } ?: emptyList()
        // When getFirstAcceptableMimeType accepts none of the output's keys, the MIME type falls
        // back to EMPTY if the output had no keys and to UNKNOWN otherwise.
        val mostSupportMime = MimeType.getFirstAcceptableMimeType(availableMimeTypes) ?: (if (availableMimeTypes.isEmpty()) MimeType.EMPTY else MimeType.UNKNOWN)

        val tableDataType = TableDataTypeStringValueProvider.getTableDataType(output?.data?.json, true)
        JupyterFeaturesCollector.executionFinish(executionStatus, mostSupportMime, tableDataType, cell.executionStartTime, cell.executionEndTime)
      }
      else {
        // Outputs exist here but none is display data, so the event reports plain text.
        JupyterFeaturesCollector.executionFinish(executionStatus, MimeType.TEXT_PLAIN, "NOT_ANY", cell.executionStartTime, cell.executionEndTime)
      }
    }
  }
}
