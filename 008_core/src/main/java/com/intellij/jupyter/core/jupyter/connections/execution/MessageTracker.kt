package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterKernelClientListener
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId
import com.intellij.jupyter.core.jupyter.nbformat.outputUpdated
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class MessageTracker(val project: Project) : Disposable {
  private val sessionIdToCodeMessages = mutableMapOf<JupyterNotebookSessionId, MutableSet<JupyterMessageId>>()
  private val sessionIdToNonCodeMessages = mutableMapOf<JupyterNotebookSessionId, MutableSet<JupyterMessageId>>()
  private val asyncOutputs = mutableMapOf<JupyterNotebookSessionId, MutableList<AsyncOutputState>>()

  init {
    project.messageBus.connect(this).subscribe(JupyterKernelClientListener.TOPIC, object : JupyterKernelClientListener {
      override fun onWebSocketClosed(sessionId: JupyterNotebookSessionId) {
        // Only message sets are dropped when the socket closes; async output states survive until
        // dispose.
        clearSessionIdMessages(sessionId)
      }
    })
  }

  @Synchronized
  fun codeMessageExecuted(sessionId: JupyterNotebookSessionId, messageId: JupyterMessageId) {
    // A message id lives in at most one of the two maps; registering it as code removes it from
    // the non-code set.
    sessionIdToNonCodeMessages[sessionId]?.remove(messageId)
    sessionIdToCodeMessages.computeIfAbsent(sessionId) { mutableSetOf() }.add(messageId)
  }

  @Synchronized
  fun nonCodeMessageExecuted(sessionId: JupyterNotebookSessionId, messageId: JupyterMessageId) {
    // Mirrors codeMessageExecuted: the id moves into the non-code set.
    sessionIdToCodeMessages[sessionId]?.remove(messageId)
    sessionIdToNonCodeMessages.computeIfAbsent(sessionId) { mutableSetOf() }.add(messageId)
  }

  /**
   * Inform message tracker that we've received output marked as async, and thus need to request a new one in the future.
   * Can be called multiple times in one execution.
   */
  @Synchronized
  fun asyncOutputArrived(sessionId: JupyterNotebookSessionId, cellPointer: NotebookIntervalPointer) {
    val outputStates = asyncOutputs[sessionId] ?: mutableListOf()
    // Keeps at most one state per cell; a repeated arrival resets that cell to DEFAULT_PREVIEW
    // with count 0, dropping any pending count.
    val newOutputStates = outputStates.filterNot { it.cell == cellPointer }.toMutableList()
    newOutputStates.add(AsyncOutputState(cellPointer))
    asyncOutputs[sessionId] = newOutputStates
  }

  /**
   * We've requested async output, marking as waiting for it
   *
   * One result is awaited for every editor currently opened for the notebook file.
   */
  private fun requestAsyncOutput(sessionId: JupyterNotebookSessionId, project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {
    val statuses = asyncOutputs[sessionId] ?: return
    val iterator = statuses.listIterator()
    while (iterator.hasNext()) {
      val status = iterator.next()
      when (status.status) {
        AsyncOutputStatus.DEFAULT_PREVIEW -> {
          val renderers = JupyterCellOutputUtils.getAllEditorsByJupyterVirtualFile(project, notebookVirtualFile)
          // One pending result per open editor, added to any count already pending; with 2 editors
          // and 0 pending the cell waits for 2 responses.
          iterator.set(AsyncOutputState(status.cell, AsyncOutputStatus.WAITING_FOR_ASYNC_RESULT, status.waitingForResult + renderers.size))
          notebookVirtualFile.notebook.outputUpdated(status.cell)
        }
        AsyncOutputStatus.WAITING_FOR_ASYNC_RESULT -> Unit
        AsyncOutputStatus.ASYNC_LOADED -> Unit
      }
    }
  }

  /**
   * Checks whether we've already sent an async request for an output for [cellPointer].
   *
   * NB: this is still subject to a race condition. If a threads performs a request right after this method returns
   * false, and before proceeding with the request is stopped for any reason (for example, due to descheduling by a scheduler),
   * another thread might perform the same check, receive false, and also send the request. This is something to think about
   * if this proves a significant issue.
   */
  @Synchronized
  fun shouldRequestNewAsyncComponent(sessionId: JupyterNotebookSessionId, cellPointer: NotebookIntervalPointer): Boolean {
    // Unknown cells and cells still showing the default preview need no new request.
    val state = asyncOutputs[sessionId]?.find { it.cell == cellPointer } ?: return false
    return when (state.status) {
      AsyncOutputStatus.DEFAULT_PREVIEW -> false
      AsyncOutputStatus.WAITING_FOR_ASYNC_RESULT -> {
        /** There is a little nuance regarding the [AsyncOutputStatus.WAITING_FOR_ASYNC_RESULT] state.
         * When this state is set, there's no guarantee that we'll receive [asyncOutputLoaded] corresponding to every single
         * async output that arrives in the future. This happens because we can request async output multiple times prior
         * to receiving one of our outgoing requests, and therefore only send one of the several responses we might receive
         */
        true
      }
      AsyncOutputStatus.ASYNC_LOADED -> {
        true
      }
    }
  }

  /** Mark preview as not loading anymore. Marks as loaded only after receiving responses for each async output we send
   */
  @Synchronized
  fun asyncOutputLoaded(sessionId: JupyterNotebookSessionId, cellPointer: NotebookIntervalPointer) {
    val status = asyncOutputs[sessionId]?.find { it.cell == cellPointer } ?: return
    // Responses for cells not in WAITING_FOR_ASYNC_RESULT are ignored, so extra responses never
    // push the count below 1.
    if (status.status != AsyncOutputStatus.WAITING_FOR_ASYNC_RESULT) return

    val newList = asyncOutputs[sessionId]?.filterNot { it.cell == cellPointer }?.toMutableList() ?: return
    // The last awaited response moves the cell to ASYNC_LOADED with count 0; with 3 pending, three
    // calls are needed.
    if (status.waitingForResult == 1) {
      newList.add(AsyncOutputState(status.cell, AsyncOutputStatus.ASYNC_LOADED, 0))
    }
    else {
      newList.add(AsyncOutputState(status.cell, status.status, status.waitingForResult - 1))
    }
    asyncOutputs[sessionId] = newList
  }

  @Synchronized
  fun handleExecutionFinished(sessionId: JupyterNotebookSessionId, messageId: JupyterMessageId?, project: Project, notebookVirtualFile: BackedNotebookVirtualFile): Boolean {
    val nonCodeMessages = sessionIdToNonCodeMessages[sessionId]
    // A null messageId or an unknown id removes nothing, so the call falls through to the
    // code-message bookkeeping below.
    val messageRemoved = nonCodeMessages?.remove(messageId) ?: false
    if (nonCodeMessages != null && messageRemoved) {
      if (nonCodeMessages.isEmpty()) {
        sessionIdToNonCodeMessages.remove(sessionId)
      }
      // A finished non-code message never completes an execution and never triggers async output
      // requests.
      return false
    }

    val messages = sessionIdToCodeMessages[sessionId]

    if (messages != null) {
      // Execution counts as finished only when the last tracked code message of the session has
      // completed.
      messages.remove(messageId)

      /// If there are remaining messages, we cannot finish.
      if (messages.isNotEmpty()) return false

      sessionIdToCodeMessages.remove(sessionId)
    }

    // With no tracked code messages at all, the call still reaches this point and returns true.
    val asyncOutputLoaded = asyncOutputs[sessionId]
    if (asyncOutputLoaded != null) {
      for (status in asyncOutputLoaded) {
        when (status.status) {
          // requestAsyncOutput walks the whole list itself, so later DEFAULT_PREVIEW entries in
          // this loop find nothing left to change; it replaces elements in place, never adding or
          // removing, so this loop's iteration stays valid.
          AsyncOutputStatus.DEFAULT_PREVIEW -> requestAsyncOutput(sessionId, project, notebookVirtualFile)
          AsyncOutputStatus.WAITING_FOR_ASYNC_RESULT -> Unit
          AsyncOutputStatus.ASYNC_LOADED -> Unit
        }
      }
    }

    return true
  }

  @Synchronized
  fun clearSessionIdMessages(sessionId: JupyterNotebookSessionId) {
    sessionIdToCodeMessages.remove(sessionId)
    sessionIdToNonCodeMessages.remove(sessionId)
  }

  @Synchronized
  override fun dispose() {
    sessionIdToCodeMessages.clear()
    sessionIdToNonCodeMessages.clear()
    asyncOutputs.clear()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): MessageTracker = project.getService(MessageTracker::class.java)
  }

  /**
   * Instances are replaced rather than mutated, so state changes always go through a new object in
   * the list.
   */
  private data class AsyncOutputState(
    val cell: NotebookIntervalPointer,
    val status: AsyncOutputStatus = AsyncOutputStatus.DEFAULT_PREVIEW,
    var waitingForResult: Int = 0
  )

  private enum class AsyncOutputStatus {
    /// Show the default async preview, "Message Streaming/Loading etc"
    DEFAULT_PREVIEW,

    /// Explicitly waiting for async output
    WAITING_FOR_ASYNC_RESULT,

    /// Asynchronous output is now displayed and doesn't need special treatment
    ASYNC_LOADED
  }
}
