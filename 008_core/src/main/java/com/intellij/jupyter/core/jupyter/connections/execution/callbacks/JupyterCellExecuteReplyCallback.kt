/*
 * Handles a kernel's execute reply for one execution task that is bound to a cell, listening on
 * the shell channel. On the application thread it first applies any set_next_input payload
 * entries. Then, inside a write action, it checks whether this task is still the cell's latest run
 * and passes that flag to doUpdate. doUpdate resets the cell's execution count and running flag,
 * notifies introspection listeners, records the stop time and updates the progress inlay. It also
 * tells the message tracker that the run finished and may publish executionFinished.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.connections.execution.IntrospectionInfoReadyCallback
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellOutputUtils
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.MessageTracker
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.core.jupyter.connections.execution.status
import com.intellij.jupyter.core.jupyter.connections.execution.executionCount
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.getIntrospectionInfo
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.project.Project
import java.time.ZonedDateTime

class JupyterCellExecuteReplyCallback(
  private val task: JupyterExecutionTask,
  private val taskId: Int,
  private val lastTaskIdForCell: NotebookIntervalPointerConcurrentMap<Int>,
  private val messageTracker: MessageTracker,
  private val lastStoppedTimeForCell: NotebookIntervalPointerConcurrentMap<ZonedDateTime>,
) : JupyterExecutionCallbackAdapter() {
  init {
    // Every reply updates a cell, so a task without a cell pointer is rejected at construction
    // with IllegalArgumentException.
    require(task.options.cellPointer != null) {
      "Jupyter task without cell couldn't update output"
    }
  }

  override val channel: JupyterMessageChannel
    get() = JupyterMessageChannel.SHELL

  override fun onExecuteReply(message: JupyterMessage) {
    // Payload handling runs before the write action, and finalizeCallback runs after it even when
    // the update returns early.
    ApplicationManager.getApplication().invokeLater {
      message.messageContent.get("payload")?.let { processPayload(it) }

      WriteAction.run<RuntimeException> {
        val project = task.project
        require(task.options.cellPointer != null) {
          "Jupyter task without cell couldn't update output"
        }

        // An invalid task or a missing project skips the update but still reaches
        // finalizeCallback.
        if (!task.isValid || project == null) return@run
        val currentExecutionOfCell = lastTaskIdForCell[task.options.cellPointer]
        // Only the task whose id matches the id last stored for this cell counts as current. For
        // example, a stored 7 with taskId 5 means a newer run replaced this one, so this reply
        // must not overwrite the cell's state.
        val isLastTaskForCell = currentExecutionOfCell != null && currentExecutionOfCell == taskId
        val updateData = JupyterExecutionCallbackData(task, message, project, isLastTaskForCell)

        doUpdate(updateData)
      }

      finalizeCallback()
    }
  }

  private fun processPayload(payload: JsonNode) {
    // Non-array payloads are ignored. A non-object entry stops the scan, while a set_next_input
    // entry that lacks text or replace is just skipped.
    if (payload !is ArrayNode) return
    for (jsonTree in payload) {
      if (jsonTree !is ObjectNode) {
        return
      }
      if (jsonTree.get("source")?.asText() == "set_next_input") {
        val text = jsonTree.get("text")?.asText() ?: continue
        val replace = jsonTree.get("replace")?.asBoolean() ?: continue

        JupyterCellOutputUtils.setNextInput(task, text, replace)
      }
    }
  }

  internal fun doUpdate(data: JupyterExecutionCallbackData) {
    val executionStatus = data.message.status
    val jupyterCell = data.jupyterCell

    // A null cell counts as empty, and so does a cell whose source is null or empty.
    val isCellEmpty: Boolean = jupyterCell?.source.isNullOrEmpty()

    val project = data.project ?: return
    handleExecutionForLastTask(jupyterCell, executionStatus, data, project, isCellEmpty)

    // Without a parent header session, nothing after the last-task handling runs, including the
    // inlay update and tracker notification.
    val sessionId = data.message.parentHeader?.session ?: return
    handleAsyncOutput(project, data)
    val cellId = (data.message.parentHeader ?: return).messageId
    val order = messageTracker.handleExecutionFinished(sessionId, cellId, project, data.task.notebookVirtualFile)
    val isDebugger = JupyterDebugger.isUnderDebugger(project, data.task.notebookVirtualFile)
    // executionFinished is published only when the tracker returns true and the notebook is not
    // under the debugger.
    if (order && !isDebugger) {
      project.messageBus.syncPublisher(JupyterCellExecutionListener.TOPIC).executionFinished(data.task.notebookVirtualFile)
    }
  }

  private fun handleExecutionForLastTask(
    jupyterCell: JupyterCell?,
    executionStatus: JupyterExecutionStatus,
    data: JupyterExecutionCallbackData,
    project: Project,
    isCellEmpty: Boolean
  ) {
    // Replies from superseded runs leave the cell's count, running flag and introspection
    // listeners untouched.
    if (data.isLastTaskForCell == false) return
    // Aborted runs and empty cells clear the execution count. Otherwise the reply's count is
    // shown, so a reply carrying 12 sets 12.
    jupyterCell?.executionCount = when (executionStatus) {
      JupyterExecutionStatus.ABORTED -> null
      else -> when {
        isCellEmpty -> null
        else -> data.message.executionCount
      }
    }

    jupyterCell?.isExecuting = false

    // Introspection info goes to every registered IntrospectionInfoReadyCallback, but only for
    // non-aborted replies that carry some.
    if (executionStatus == JupyterExecutionStatus.ABORTED) return
    val info = getIntrospectionInfo(data.message)
    if (info.isNullOrEmpty()) return
    IntrospectionInfoReadyCallback.EP_NAME.extensionList.forEach {
      it.introspectionInfoReady(project, info)
    }
  }

  private fun handleAsyncOutput(project: Project, data: JupyterExecutionCallbackData) {
    if (data.isLastTaskForCell == false) return
    // The message's own timestamp is preferred, with the current time as fallback. The value is
    // stored per cell and passed to the progress manager together with the reply's status.
    val messageTime: ZonedDateTime = JupyterCellOutputUtils.getMessageTime(data.message) ?: ZonedDateTime.now()
    lastStoppedTimeForCell[data.cellPointer] = messageTime
    JupyterInlayProgressStatusManager.getInstance(project).executionStopped(
      data.cellPointer,
      data.task.notebookVirtualFile,
      data.message.status,
      messageTime
    )
  }
}
