/*
 * Tracks the execution state of one notebook editor: which cell is running, which cell failed
 * last, which cells are waiting, and a progress status to display. It listens to cell execution
 * events from the notebook and to server execution events on the project message bus. `install`
 * creates it, ties its lifetime to the editor's disposable and stores it under a key. Submitted
 * cells are queued in order. Start and stop events update the current cell, error cell and status,
 * and refresh structure view icons, while `reset` and `stop` empty the queue.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.structure.JupyterStructureViewUpdater
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBusConnection
import java.time.ZonedDateTime

/**
 * Storage of the current notebook execution state
 */
class NotebookExecutionInfo private constructor(
  private val editor: Editor
) : CellExecutionListener, Disposable, JupyterServerExecution.Listener {
  var currentCell: NotebookIntervalPointer? = null
    private set
  var errorCell: NotebookIntervalPointer? = null
    private set
  var currentStatus: ProgressStatus? = null
    private set
  /**
   * Cells in submission order. `executionSubmitted` is the only place that adds, and it removes
   * first, so each pointer appears at most once.
   */
  private val mutableExecutionQueue: MutableList<NotebookIntervalPointer> = mutableListOf()
  val executionQueue: List<NotebookIntervalPointer>
    get() = mutableExecutionQueue
  private val structureViewUpdater: JupyterStructureViewUpdater = JupyterStructureViewUpdater(editor, this)
  private var messageBusConnection: MessageBusConnection? = null

  /**
   * Both registrations happen at construction, and `dispose` undoes both. With no project there is
   * no bus subscription.
   */
  init {
    editor.notebookFile
      .notebook.listeners.cellExecutionListeners.addListener(this)
    editor.project?.subscribeToServerExecution()
  }

  val queuedCellsNum: Int
    get() = mutableExecutionQueue.size

  var remoteKernelBusyState: Boolean = false
    private set

  /**
   * Shows a running status without setting `currentCell`, so the status can be RUNNING while
   * `currentCell` is null.
   */
  fun showRemoteKernelBusyState() {
    remoteKernelBusyState = true
    currentStatus = ProgressStatus.RUNNING
  }

  fun stopShowingRemoteKernelBusyState() {
    remoteKernelBusyState = false
    currentStatus = null
  }

  private fun Project.subscribeToServerExecution() {
    // The connection is kept so `dispose` can disconnect it.
    val connection = this.messageBus.connect()
    messageBusConnection = connection
    connection.subscribe(JupyterServerExecution.Listener.TOPIC, this@NotebookExecutionInfo)
  }

  override fun dispose() {
    // Null-safe chain: if the file or notebook is already gone at disposal, the listener removal
    // is skipped.
    editor.notebookFileOrNull?.notebookOrNull?.listeners?.cellExecutionListeners?.removeListener(this)
    messageBusConnection?.disconnect()
  }

  override fun executionSubmitted(cellPointer: NotebookIntervalPointer) {
    // Resubmitting a queued cell moves it to the end. For example, queue [A,B], then submit A,
    // gives [B,A].
    mutableExecutionQueue.remove(cellPointer)
    mutableExecutionQueue.add(cellPointer)
  }

  override fun executionStarted(
    cellPointer: NotebookIntervalPointer, startTime: ZonedDateTime,
  ) {
    structureViewUpdater.updateIcons(cellPointer)

    // After an error, a start event is ignored unless the queue is empty or the started cell heads
    // it, which counts as a new run and clears `errorCell`. For example, if B failed, queue [C,D]
    // and D starts, the error display stays. Icons are refreshed either way.
    val errorCell = errorCell
    if (errorCell != null) {
      val isFreshQueue = mutableExecutionQueue.isEmpty() || mutableExecutionQueue.first() == cellPointer
      if (isFreshQueue) {
        this.errorCell = null
      }
      else {
        return
      }
    }

    currentCell = cellPointer
    currentStatus = ProgressStatus.RUNNING
  }

  override fun executionStopped(
    cellPointer: NotebookIntervalPointer,
    jupyterStatus: JupyterExecutionStatus,
    endTime: ZonedDateTime,
  ) {
    mutableExecutionQueue.remove(cellPointer)
    when (jupyterStatus) {
      JupyterExecutionStatus.OK -> {
        // Success is shown only once the queue drains. For example, queue [A,B] and A finishes:
        // [B] remains, so the status stays RUNNING.
        if (mutableExecutionQueue.isNotEmpty()) return
        currentStatus = ProgressStatus.STOPPED_OK
        currentCell = cellPointer
        errorCell = null
        structureViewUpdater.updateIcons(cellPointer)
      }
      // An abort only removes the cell from the queue; status and cells stay as they were.
      JupyterExecutionStatus.ABORTED -> {}
      JupyterExecutionStatus.ERROR -> {
        currentStatus = ProgressStatus.STOPPED_ERROR
        currentCell = cellPointer
        // Setting `errorCell` makes later starts be filtered by `executionStarted`.
        errorCell = cellPointer
        structureViewUpdater.updateIcons(cellPointer)
      }
    }
  }

  fun reset() {
    currentCell = null
    currentStatus = null
    errorCell = null
    mutableExecutionQueue.clear()
  }

  /**
   * Marks the running cell as failed. Because the queue is emptied, the next `executionStarted`
   * counts as a new run and clears `errorCell`.
   */
  fun stop() {
    currentStatus = ProgressStatus.STOPPED_ERROR
    errorCell = currentCell
    mutableExecutionQueue.clear()
  }

  override fun managedServerStarted(jupyterServerExecution: JupyterServerExecution, connectionParameters: JupyterConnectionParameters) {
  }

  override fun managedServerStopped(jupyterServerExecution: JupyterServerExecution) {
    stop()
  }

  companion object {
    /**
     * Registering with the editor's disposable makes `dispose` run when the editor closes. The key
     * makes the instance reachable through `Editor.executionInfo`.
     */
    fun install(editor: EditorImpl) {
      val executionInfo = NotebookExecutionInfo(editor)
      Disposer.register(editor.disposable, executionInfo)
      NOTEBOOK_EXECUTION_INFO_KEY.set(editor, executionInfo)
    }
  }
}
