/*
 * Tracks which kernel messages for a notebook session are still in flight and steps each cell's
 * asynchronous output through preview, waiting and loaded states. Execution calls register message
 * ids as code or non-code, and handleExecutionFinished decides whether a finished message ends the
 * current run. When it does, every cell still showing a preview is switched to waiting, with one
 * expected load per open editor of the notebook file, and asyncOutputLoaded counts those loads
 * down. All public methods are synchronized on the tracker, and a closed kernel websocket empties
 * both message collections.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterKernelClientListener
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterSessionId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId
import com.intellij.jupyter.core.jupyter.nbformat.outputUpdated
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.Disposable

internal class MessageTracker(private val session: JupyterNotebookSession) : Disposable {
  private val codeMessages: MutableSet<JupyterMessageId> = mutableSetOf()
  private val nonCodeMessages: MutableList<JupyterMessageId> = mutableListOf()
  private val asyncOutputs: MutableList<AsyncOutputState> = mutableListOf()

  init {
    // The connection is tied to this tracker as its parent Disposable, so disposing the tracker
    // also unsubscribes the listener.
    session.project.messageBus.connect(this).subscribe(JupyterKernelClientListener.TOPIC, object : JupyterKernelClientListener {
      override fun onWebSocketClosed(sessionId: JupyterSessionId) {
        clearMessages()
      }
    })
  }

  /**
   * Moving the id out of the other collection keeps each id registered through these two methods
   * in at most one of them.
   */
  @Synchronized
  fun codeMessageExecuted(messageId: JupyterMessageId) {
    nonCodeMessages.remove(messageId)
    codeMessages.add(messageId)
  }

  @Synchronized
  fun nonCodeMessageExecuted(messageId: JupyterMessageId) {
    codeMessages.remove(messageId)
    nonCodeMessages.add(messageId)
  }

  /**
   * Replaces any earlier entry for the cell, so a cell has one entry, and a new arrival resets it
   * to DEFAULT_PREVIEW with a count of zero.
   */
  @Synchronized
  fun asyncOutputArrived(cellPointer: NotebookIntervalPointer) {
    asyncOutputs.removeAll { it.cell == cellPointer }
    asyncOutputs.add(AsyncOutputState(cellPointer))
  }

  /**
   * Called only from handleExecutionFinished, so it already runs under the tracker's lock.
   */
  private fun requestAsyncOutput() {
    val asyncOutputsIterator = asyncOutputs.listIterator()
    while (asyncOutputsIterator.hasNext()) {
      val asyncOutput = asyncOutputsIterator.next()
      if (asyncOutput.status == AsyncOutputStatus.DEFAULT_PREVIEW) {
        val editors = JupyterCellOutputUtils.getAllEditorsByJupyterVirtualFile(session.project, session.virtualFile)
        // The count grows by the number of open editors, e.g. two editors on the file give 2, so
        // the cell counts as loaded only after each editor reports back; set replaces the entry in
        // place without changing the list's size.
        asyncOutputsIterator.set(AsyncOutputState(asyncOutput.cell, AsyncOutputStatus.WAITING_FOR_ASYNC_RESULT, asyncOutput.waitingForResult + (editors.size)))
        // Notifies the notebook that the cell's output changed.
        outputUpdated(session.virtualFile.notebook, asyncOutput.cell)
      }
    }
  }

  @Synchronized
  fun shouldRequestNewAsyncComponent(cellPointer: NotebookIntervalPointer): Boolean {
    val asyncOutput = asyncOutputs.firstOrNull { it.cell == cellPointer } ?: return false
    return when (asyncOutput.status) {
      AsyncOutputStatus.DEFAULT_PREVIEW -> false
      AsyncOutputStatus.WAITING_FOR_ASYNC_RESULT -> true
      AsyncOutputStatus.ASYNC_LOADED -> true
    }
  }

  @Synchronized
  fun asyncOutputLoaded(cellPointer: NotebookIntervalPointer) {
    val asyncOutput = asyncOutputs.firstOrNull { it.cell == cellPointer } ?: return
    if (asyncOutput.status == AsyncOutputStatus.WAITING_FOR_ASYNC_RESULT) {
      asyncOutputs.removeAll { it.cell == cellPointer }
      if (asyncOutput.waitingForResult == 1) {
        asyncOutputs.add(AsyncOutputState(asyncOutput.cell, AsyncOutputStatus.ASYNC_LOADED))
      } else {
        asyncOutputs.add(AsyncOutputState(asyncOutput.cell, asyncOutput.status, asyncOutput.waitingForResult - 1))
      }
    }
  }

  @Synchronized
  fun handleExecutionFinished(messageId: JupyterMessageId?): Boolean {
    if (messageId?.let { nonCodeMessages.remove(it) } == true) {
      return false
    }

    if (messageId?.let { codeMessages.remove(it) } == true &&
        codeMessages.isNotEmpty()) {
      return false
    }

    // The first preview entry found triggers a pass that converts every preview entry, so later
    // iterations find none; that pass only replaces elements, so this loop's iteration is
    // undisturbed.
    for (asyncOutput in asyncOutputs) {
      if (asyncOutput.status == AsyncOutputStatus.DEFAULT_PREVIEW) {
        requestAsyncOutput()
      }
    }

    return true
  }

  @Synchronized
  fun clearMessages() {
    codeMessages.clear()
    nonCodeMessages.clear()
  }

  @Synchronized
  override fun dispose() {
    codeMessages.clear()
    nonCodeMessages.clear()
    asyncOutputs.clear()
  }

  private data class AsyncOutputState(
    val cell: NotebookIntervalPointer,
    val status: AsyncOutputStatus = AsyncOutputStatus.DEFAULT_PREVIEW,
    var waitingForResult: Int = 0,
  )

  private enum class AsyncOutputStatus {
    DEFAULT_PREVIEW,
    WAITING_FOR_ASYNC_RESULT,
    ASYNC_LOADED,
  }
}
