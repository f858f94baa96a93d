/*
 * Tracks which notebook cell is running, which cells wait in the queue and whether the last run
 * ended in an error, so that JupyterStructureViewUpdater can show matching icons. Cell execution
 * callbacks arrive through the notebook's listener list, and server shutdowns arrive through the
 * project message bus; both are subscribed in init and released in dispose. Submitted cells are
 * appended to executionQueue, and finished or aborted ones are removed. executionStarted and
 * executionStopped turn that queue into currentCell, currentStatus and errorCell. install ties
 * each instance's lifetime to the editor and stores it under NOTEBOOK_EXECUTION_INFO_KEY.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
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
 * Stores information about currently executed (and queued) jupyter notebook cell(s) to provide necessary data to [JupyterStructureViewUpdater].
 * It is installed on an editor via [install] method.
 * Instance of this class subscribes and listens to notebook execution events.
 */
class NotebookExecutionInfo private constructor(private val editor: Editor) : CellExecutionListener, Disposable, JupyterServerExecution.Listener {
  var currentCell: NotebookIntervalPointer? = null
    private set
  /**
   * Set only by an ERROR stop or stop(); while it is set, executionStarted leaves currentCell and
   * currentStatus alone for cells that are not at the head of the queue.
   */
  private var errorCell: NotebookIntervalPointer? = null
  var currentStatus: ProgressStatus? = null
    private set

  private val executionQueue = mutableListOf<NotebookIntervalPointer>()
  private val structureViewUpdater = JupyterStructureViewUpdater(editor, this)
  private var messageBusConnection: MessageBusConnection? = null

  init {
    editor.getNotebookFile().notebook.listeners.cellExecutionListeners.addListener(this)
    // Without a project there is no message bus connection, so messageBusConnection stays null and
    // server shutdowns never reach stop().
    editor.project?.let { subscribeToServerExecution(it) }
  }

  private fun subscribeToServerExecution(project: Project) {
    messageBusConnection = project.messageBus.connect()
    messageBusConnection?.subscribe(JupyterServerExecution.Listener.TOPIC, this)
  }

  override fun dispose() {
    editor.getNotebookFile().notebookOrNull?.listeners?.cellExecutionListeners?.removeListener(this)
    messageBusConnection?.disconnect()
  }

  override fun executionSubmitted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {
    // Removing first keeps one entry per cell: resubmitting A while the queue is [A, B] gives [B,
    // A].
    executionQueue.remove(cellPointer)
    executionQueue += cellPointer
  }

  override fun executionStarted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile, startTime: ZonedDateTime) {
    // Icons switch to RUNNING even when the error state below is kept.
    structureViewUpdater.updateIcons(cellPointer, ProgressStatus.RUNNING)
    if (errorCell != null) {
      // keep the error state unless this cell starts a fresh queue
      if (executionQueue.isNotEmpty() && executionQueue.first() != cellPointer) return
      errorCell = null
    }
    currentCell = cellPointer
    currentStatus = ProgressStatus.RUNNING
  }

  override fun executionStopped(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile,
                                jupyterStatus: JupyterExecutionStatus, endTime: ZonedDateTime) {
    executionQueue.remove(cellPointer)
    when (jupyterStatus) {
      JupyterExecutionStatus.OK -> {
        // With a queue of [A, B], A finishing OK leaves [B], so status and icons stay as they are
        // until B is also done.
        if (executionQueue.size > 0) return
        currentStatus = ProgressStatus.STOPPED_OK
        currentCell = cellPointer
        errorCell = null
        structureViewUpdater.updateIcons(cellPointer, ProgressStatus.STOPPED_OK)
      }
      // An aborted cell only leaves the queue; status and icons are unchanged.
      JupyterExecutionStatus.ABORTED -> {
      }
      JupyterExecutionStatus.ERROR -> {
        currentStatus = ProgressStatus.STOPPED_ERROR
        currentCell = cellPointer
        errorCell = cellPointer
        structureViewUpdater.updateIcons(cellPointer, ProgressStatus.STOPPED_ERROR)
      }
    }
  }

  val queuedCellsNum: Int get() = executionQueue.size

  fun reset() {
    currentCell = null
    currentStatus = null
    errorCell = null
    executionQueue.clear()
  }

  fun stop() {
    currentStatus = ProgressStatus.STOPPED_ERROR
    // currentCell is kept, so the cell that was running when execution stopped becomes the error
    // cell.
    errorCell = currentCell
    executionQueue.clear()
  }

  override fun managedServerStarted(jupyterServerExecution: JupyterServerExecution, connectionParameters: JupyterConnectionParameters) {}

  override fun managedServerStopped(jupyterServerExecution: JupyterServerExecution) {
    stop()
  }

  companion object {
    fun install(editor: EditorImpl) {
      val executionInfo = NotebookExecutionInfo(editor)
      // Disposal of the editor then runs dispose(), which detaches both listeners.
      Disposer.register(editor.disposable, executionInfo)
      NOTEBOOK_EXECUTION_INFO_KEY.set(editor, executionInfo)
    }
  }
}
