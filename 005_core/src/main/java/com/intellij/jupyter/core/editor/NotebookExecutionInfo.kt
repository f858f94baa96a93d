/*
 * Keeps the execution state of one notebook editor: which cells wait to run, which cell is running
 * or last ran, which cell failed, and whether a remote kernel is shown as busy. Cell execution
 * callbacks from the notebook feed the queue and status, and server events from the project
 * message bus end the current run. The notebook listener and the bus connection are both set up at
 * construction and released in dispose, which is tied to the editor's disposable by install. After
 * each start or final stop, the structure view updater refreshes icons for that cell.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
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

internal class NotebookExecutionInfo private constructor(private val editor: Editor
) : CellExecutionListener, Disposable, JupyterServerExecution.Listener {
  /**
   * Cells in submission order; a cell is taken out when it stops, and the whole list is cleared on
   * abort, reset or stop.
   */
  private val _queue: MutableList<NotebookIntervalPointer> = ArrayList()
  private val structureViewUpdater = JupyterStructureViewUpdater(editor, this)
  private var messageBusConnection: MessageBusConnection? = null
  /**
   * Runs in the private constructor, so the listener is added only through install, which also
   * arranges its removal in dispose.
   */
  init {
    getNotebookFile(editor).notebook.listeners.cellExecutionListeners.addListener(this)

    // Without a project there is no server subscription, and messageBusConnection stays null.
    editor.project?.let { subscribeToServerExecution(it) }
  }

  private fun subscribeToServerExecution(project: Project) {
    // The connection is kept so dispose can disconnect it.
    messageBusConnection = project.messageBus.connect()
    messageBusConnection?.subscribe(JupyterServerExecution.Listener.TOPIC, this)
  }

  var currentCell: NotebookIntervalPointer? = null
    private set

  /**
   * Set by an ERROR stop or by stop(). Cleared when the same cell starts again, by an OK stop that
   * ends the queue, or by reset.
   */
  var errorCell: NotebookIntervalPointer? = null
    private set

  val executionQueue: List<NotebookIntervalPointer>
    get() = _queue

  var currentStatus: ProgressStatus? = null
    private set

  var remoteKernelBusyState: Boolean = false
    private set

  override fun dispose() {
    // Uses the nullable lookups, so removal is skipped when the notebook can no longer be found.
    getNotebookFileOrNull(editor)?.notebookOrNull?.listeners?.cellExecutionListeners?.removeListener(this)
    messageBusConnection?.disconnect()
  }

  override fun executionSubmitted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {
    // a resubmitted cell is moved to the end of the queue
    _queue.remove(cellPointer)
    // For example, with queue [A, B], resubmitting A gives [B, A].
    _queue.add(cellPointer)
  }

  override fun executionStarted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile,
                                startTime: ZonedDateTime) {
    // A failed cell that runs again no longer counts as the error cell.
    if (cellPointer == errorCell) {
      errorCell = null
    }
    structureViewUpdater.updateIcons(cellPointer)

    currentCell = cellPointer
    currentStatus = ProgressStatus.RUNNING
  }

  override fun executionStopped(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile,
                                jupyterStatus: JupyterExecutionStatus, endTime: ZonedDateTime) {
    _queue.remove(cellPointer)

    // Only ERROR, ABORTED and OK are handled here; each one sets the status differently.
    when (jupyterStatus) {
      JupyterExecutionStatus.ERROR -> {
        currentStatus = ProgressStatus.STOPPED_ERROR
        currentCell = cellPointer
        errorCell = cellPointer
      }

      JupyterExecutionStatus.ABORTED -> {
        // An abort drops every queued cell, not only the stopped one.
        _queue.clear()
        remoteKernelBusyState = false
        // If an earlier cell failed, focus stays on it rather than on the aborted cell.
        currentCell = errorCell ?: cellPointer
        currentStatus = ProgressStatus.STOPPED_ERROR
      }

      JupyterExecutionStatus.OK -> {
        // Early return while other cells are still queued: the status stays RUNNING and icons are
        // not refreshed. For example, with queue [A, B], A stopping OK leaves [B], so nothing
        // changes; when B stops OK the status becomes STOPPED_OK with B current.
        if (!_queue.isEmpty())
          return

        currentStatus = ProgressStatus.STOPPED_OK
        currentCell = cellPointer
        errorCell = null
      }
    }
    structureViewUpdater.updateIcons(cellPointer)

  }

  val queuedCellsNum: Int
    get() = _queue.size

  /**
   * Shows the kernel as running without touching the queue or current cell.
   */
  fun showRemoteKernelBusyState() {
    remoteKernelBusyState = true
    currentStatus = ProgressStatus.RUNNING
  }

  fun stopShowingRemoteKernelBusyState() {
    remoteKernelBusyState = false
    currentStatus = null
  }

  fun reset() {
    currentCell = null
    currentStatus = null
    errorCell = null
    _queue.clear()
  }

  /**
   * Marks the current cell as failed and empties the queue, but keeps currentCell.
   */
  fun stop() {
    currentStatus = ProgressStatus.STOPPED_ERROR
    errorCell = currentCell
    _queue.clear()
  }

  override fun managedServerStarted(jupyterServerExecution: JupyterServerExecution,
                                    connectionParameters: JupyterConnectionParameters) {
  }

  override fun managedServerStopped(jupyterServerExecution: JupyterServerExecution) {
    // A stopped managed server is treated like a failed run.
    stop()
  }

  companion object {

    fun install(editor: EditorImpl): Unit {
      // Registered as a child of the editor's disposable so dispose runs when the editor goes
      // away, and stored on the editor under the key so other code can reach it.
      NotebookExecutionInfo(editor).let {
        Disposer.register(editor.disposable, it)
        NOTEBOOK_EXECUTION_INFO_KEY.set(editor, it)
      }
    }
  }
}
