/*
 * Applies IOPUB messages from one kernel execution task to its notebook cell. Output, display-data
 * and clear-output messages are queued to the UI thread and applied under a write action. Status
 * messages drive the inlay progress indicator and finalize the callback. Three cell-keyed maps are
 * shared across tasks: the last task id per cell decides whether this task may still write
 * outputs, the last stop time suppresses stale start indicators, and a clear-pending flag lets a
 * waiting clear take effect on the next output. After expire, queued work is dropped.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellOutputUtils
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.MessageTracker
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterClearOutputMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.outputUpdated
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.V4JupyterOutputSchema
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.project.Project
import java.time.ZonedDateTime

/**
 * A task changes the cell's outputs only while lastTaskIdForCell holds its taskId for that cell,
 * so a newer run of the cell stops older tasks from writing.
 */
internal class JupyterCellOutputUpdateCallback(private val project: Project,
                                               private val task: JupyterExecutionTask,
                                               private val taskId: Int,
                                               private val lastTaskIdForCell: NotebookIntervalPointerConcurrentMap<Int>,
                                               private val lastStoppedTimeForCell: NotebookIntervalPointerConcurrentMap<ZonedDateTime>,
                                               private val shouldClearCellsMap: NotebookIntervalPointerConcurrentMap<Boolean>,
                                               private val messageTracker: MessageTracker) : JupyterExecutionCallbackAdapter() {

    /**
     * Written by expire and read on the UI thread inside defer, so it is volatile to keep queued
     * runnables seeing the current value.
     */
    @Volatile
    private var expired = false

    /**
     * Rejects tasks without a cell pointer up front, so the handlers below can expect one.
     */
    init {
        if (task.options.cellPointer == null) {
            throw IllegalArgumentException("Jupyter task without cell couldn't update output")
        }
    }


    /**
     * The check happens when the runnable runs, not when it is queued, so messages queued before
     * expire are skipped too.
     */
    private inline fun defer(crossinline runnable: () -> Unit) {
        ApplicationManager.getApplication().invokeLater {
            if (!expired) {
                runnable()
            }
        }
    }

    /**
     * Queued through defer like the other output handlers, with the update itself run under a
     * write action.
     */
    override fun onUpdateOutput(message: JupyterMessage) = defer {
        WriteAction.run(JupyterCellOutputUpdateCallbackOnUpdateOutputLambdaInlinedUpdateCellIntellijJupyterCoreClosure1x1<RuntimeException>(task, lastTaskIdForCell, taskId, message, this))
    }

    override fun onDisplayData(message: JupyterMessage) = defer {
        WriteAction.run<RuntimeException> {
            val project = task.project
            val cellPointer = task.options.cellPointer ?: throw IllegalArgumentException("Jupyter task without cell couldn't update output")
            // An invalid task or one without a project drops the message without touching the
            // notebook.
            if (!task.isValid || project == null) return@run
            val lastTaskId = lastTaskIdForCell[cellPointer]
            // The flag is true only when the map holds this task's id, for example stored 7 and
            // taskId 7; a missing entry gives false.
            val updateData = JupyterExecutionCallbackData(task, message, project, lastTaskId != null && lastTaskId == taskId)
            updateNotebook(updateData)
        }
    }

    override fun onClearOutput(message: JupyterMessage) = defer {
        WriteAction.run<RuntimeException> {
            val project = task.project
            val cellPointer = task.options.cellPointer ?: throw IllegalArgumentException("Jupyter task without cell couldn't update output")
            if (!task.isValid || project == null) return@run
            val lastTaskId = lastTaskIdForCell[cellPointer]
            val updateData = JupyterExecutionCallbackData(task, message, project, lastTaskId != null && lastTaskId == taskId)
            // Clears from a task that is no longer the latest for the cell are ignored.
            if (updateData.isLastTaskForCell == true) {
                clearOutputs(updateData)
            }
        }
    }

    override fun onStatus(message: JupyterStatusMessage) {
        // BUSY schedules the progress start, IDLE and ERROR both hand over to finalizeCallback,
        // and STARTING does nothing.
        when (message.executionState) {
            JupyterExecutionState.BUSY -> onBusyStatus(message)
            JupyterExecutionState.IDLE -> finalizeCallback()
            JupyterExecutionState.STARTING -> {}
            JupyterExecutionState.ERROR -> finalizeCallback()
        }
    }

    override val channel: JupyterMessageChannel
        get() = JupyterMessageChannel.IOPUB

    override fun expire() {
        expired = true
    }

    private fun onBusyStatus(message: JupyterStatusMessage) {
        val pointer = task.options.cellPointer ?: return
        ApplicationManager.getApplication().invokeLater {
            // Start time falls back from the value stored in the task options, to the message
            // timestamp, to the current time.
            val startTime = task.options.get(JupyterInlayProgressStatusManager.keyStartTime)
                             ?: JupyterCellOutputUtils.getMessageTime(message)
                             ?: ZonedDateTime.now()
            val lastStopTime = lastStoppedTimeForCell[pointer]
            // The indicator starts only if the cell was not stopped at or after this start time,
            // so a late BUSY after a stop does not restart progress.
            if (lastStopTime == null || lastStopTime < startTime) {
                JupyterInlayProgressStatusManager.getInstance(project).executionStarted(pointer, task.notebookVirtualFile, startTime)
            }
        }
    }


    private fun clearOutputs(data: JupyterExecutionCallbackData) {
        val cellNum = data.cellPointer.get()?.ordinal ?: return
        // With wait set, the clear is postponed until updateNotebook handles the next output, so
        // old output stays until replaced; otherwise outputs and start time go at once.
        if (JupyterClearOutputMessage(data.message).wait) {
            shouldClearCellsMap[data.cellPointer] = true
        }
        else {
            val jupyterCell = data.task.notebookVirtualFile.notebook.getCell(cellNum)
            jupyterCell.outputs = null
            jupyterCell.executionStartTime = null
        }
    }

    internal fun updateNotebook(data: JupyterExecutionCallbackData) {
        if (data.isLastTaskForCell != true) return

        // remove both reads and resets the flag, so a postponed clear applies to exactly one
        // following output.
        val clearOutput = shouldClearCellsMap.remove(data.cellPointer) ?: false
        val notebook = data.task.notebookVirtualFile.notebook
        val jupyterCell = data.task.jupyterCell ?: return

        if (clearOutput) {
            jupyterCell.outputs = null
            jupyterCell.executionStartTime = null
        }

        // A v4-schema container is created when the cell has none, for example right after a
        // clear.
        val outputs = jupyterCell.outputs ?: JupyterOutputsBase(schema = V4JupyterOutputSchema).also { jupyterCell.outputs = it }
        val message = data.message
        outputs.update(message)
        // The progress manager hears about the output only when a session exists for the task's
        // file.
        val session = JupyterRuntimeService.getInstance(project).getNotebookSession(data.task.virtualFileForSession)
        if (session != null) {
            JupyterInlayProgressStatusManager.getInstance(project).outputAdded(data.cellPointer, session)
        }

        notebook.outputUpdated(data.cellPointer)

        updateAsyncOutputState(data)
    }

    private fun updateAsyncOutputState(data: JupyterExecutionCallbackData) {
        val jupyterCell = data.task.jupyterCell
        // Without a parent session id nothing can be reported to the tracker.
        val sessionId = data.message.parentHeader?.session ?: return
        // Report output that arrived asynchronously for this cell
        if (jupyterCell != null && JupyterCellOutputUtils.hasAsyncOutput(project, data.task, jupyterCell)) {
            messageTracker.asyncOutputArrived(sessionId, data.cellPointer)
        }
        // The parent message id names the execution passed with the session id to
        // handleExecutionFinished.
        val executionId = data.message.parentHeader?.messageId ?: return

        messageTracker.handleExecutionFinished(sessionId, executionId, project, data.task.notebookVirtualFile)
    }
}
