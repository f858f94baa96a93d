/*
 * Implements the progress tracker with two concurrent maps keyed by cell interval pointers. One
 * map holds each cell's ProgressStatus, and the other holds the id of the session that last
 * produced output for the cell. Each lifecycle call updates the status map and writes start or end
 * times onto the notebook cell model. It then forwards the same event to the notebook's cell
 * execution listeners. A failed or aborted cell also resets every other cell still marked RUNNING,
 * and each reset notifies listeners through executionStatusReset. When a session is deleted, the
 * matching editor's cells are cleared later on the UI thread. executionStarted, executionStopped
 * and clearData assert the event dispatch thread.
 */
package com.intellij.jupyter.core.jupyter.inlays.progress

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.ThreadingAssertions
import java.time.ZonedDateTime

class JupyterInlayProgressStatusManagerImpl(private val project: Project) : JupyterInlayProgressStatusManager, Disposable {
  /**
   * Both maps are bound to the project message bus and to this disposable's lifetime.
   */
  private val cellStatus = NotebookIntervalPointerConcurrentMap<ProgressStatus>(project.messageBus, this)
  /**
   * The value is a session id rather than a flag, so output recorded before a kernel restart stops
   * counting once a new session exists.
   */
  private val cellsWithOutput = NotebookIntervalPointerConcurrentMap<JupyterNotebookSessionId>(project.messageBus, this)

  init {
    project.messageBus.connect(this).subscribe(JupyterRuntimeService.Listener.TOPIC, object : JupyterRuntimeService.Listener {
      override fun sessionCreated(session: JupyterNotebookSession) {}

      override fun sessionDeleted(session: JupyterNotebookSession) {
        // clearData asserts the event dispatch thread, so the cleanup is posted there instead of
        // running inside the listener callback.
        ApplicationManager.getApplication().invokeLater {
          val vf = session.virtualFile
          // A session with no virtual file, or a notebook with no open Jupyter editor, leaves all
          // tracked status untouched.
          val editor = vf?.getOriginFile()?.let { JupyterHelper.getJupyterEditorByOriginalVirtualFile(it) }
          if (editor != null) {
            clearData(editor)
          }
        }
      }
    })
  }

  override fun dispose() {}

  override fun executionSubmitted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {
    // Resubmitting drops the output marker, so hasOutput stays false until outputAdded records a
    // session again.
    cellsWithOutput.remove(cellPointer)
    cellStatus.set(cellPointer, ProgressStatus.QUEUED)

    (notebook.notebook.listeners.cellExecutionListeners.multicaster as CellExecutionListener)
      .executionSubmitted(cellPointer, notebook)
  }

  override fun executionStarted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile, startTime: ZonedDateTime) {
    ThreadingAssertions.assertEventDispatchThread()
    // RUNNING is stored even if the pointer no longer resolves. In that case the method returns
    // early, so no start time is written and listeners are not notified.
    cellStatus.set(cellPointer, ProgressStatus.RUNNING)
    val interval = cellPointer.get() ?: return
    // The interval's ordinal is used as the cell index in the notebook model.
    val cell = notebook.notebook.getCell(interval.ordinal)
    cell.setExecutionStartTime(startTime)

    (notebook.notebook.listeners.cellExecutionListeners.multicaster as CellExecutionListener)
      .executionStarted(cellPointer, notebook, startTime)
  }

  override fun hasOutput(cellPointer: NotebookIntervalPointer, session: JupyterNotebookSession): Boolean =
    cellsWithOutput[cellPointer] == session.sessionId

  override fun outputAdded(cellPointer: NotebookIntervalPointer, session: JupyterNotebookSession) {
    cellsWithOutput[cellPointer] = session.sessionId
  }

  override fun executionStopped(
    cellPointer: NotebookIntervalPointer,
    notebook: BackedNotebookVirtualFile,
    jupyterStatus: JupyterExecutionStatus,
    endTime: ZonedDateTime,
  ) {
    ThreadingAssertions.assertEventDispatchThread()
    val affectedCellPointers = when (jupyterStatus) {
      JupyterExecutionStatus.ERROR, JupyterExecutionStatus.ABORTED -> {
        // Errors and aborts only apply to a cell that is RUNNING or QUEUED. For example, a second
        // abort for a cell already CANCELLED, or a cell with no status, returns without notifying
        // listeners.
        if (cellStatus[cellPointer] !in setOf(ProgressStatus.RUNNING, ProgressStatus.QUEUED)) {
          return
        }
        cellStatus[cellPointer] = if (jupyterStatus == JupyterExecutionStatus.ERROR) ProgressStatus.STOPPED_ERROR else ProgressStatus.CANCELLED
        setExecutionEndTime(cellPointer, notebook, endTime)
        // This cell is no longer RUNNING at this point, so only the other running cells are reset.
        clearStatusForEachRunningCellAndCollectThem(notebook)
      }
      JupyterExecutionStatus.OK -> {
        // A successful stop overwrites any status, including none.
        cellStatus[cellPointer] = ProgressStatus.STOPPED_OK
        setExecutionEndTime(cellPointer, notebook, endTime)
        emptyList()
      }
    }

    (notebook.notebook.listeners.cellExecutionListeners.multicaster as CellExecutionListener)
      .executionStopped(cellPointer, notebook, jupyterStatus, endTime)
  }

  private fun setExecutionEndTime(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile, endTime: ZonedDateTime) {
    // A pointer whose cell is gone gets no end time, but the status change above still stands.
    val interval = cellPointer.get() ?: return
    val cell = notebook.notebook.getCell(interval.ordinal)
    cell.setExecutionEndTime(endTime)
  }

  override fun clearStatusForEachRunningCell(notebook: BackedNotebookVirtualFile) {
    clearStatusForEachRunningCellAndCollectThem(notebook)
  }

  private fun clearStatusForEachRunningCellAndCollectThem(notebook: BackedNotebookVirtualFile): List<NotebookIntervalPointer> {
    // Without a loaded document, no cell is reset and the list is empty.
    val document = notebook.getDocumentForNotebook() ?: return emptyList()
    val result = mutableListOf<NotebookIntervalPointer>()
    val pointerFactory = NotebookIntervalPointerFactory.get(project, document)
    // Each current interval is turned into a pointer and looked up in cellStatus.
    for (interval in NotebookCellLines.get(document).getIntervals()) {
      val pointer = pointerFactory.create(interval)
      // Only RUNNING cells are reset; QUEUED and stopped cells keep their status.
      if (cellStatus[pointer] == ProgressStatus.RUNNING) {
        resetStatus(pointer, notebook)
        result.add(pointer)
      }
    }
    return result
  }

  override fun clearStatusForCell(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {
    resetStatus(cellPointer, notebook)
  }

  private fun resetStatus(pointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {
    // Listeners are notified only when an entry was actually removed, so repeated resets of the
    // same cell fire no extra events. No notification is sent if the notebook model is absent.
    if (cellStatus[pointer] != null) {
      cellStatus.remove(pointer)
      (notebook.notebookOrNull?.getListeners()?.cellExecutionListeners?.multicaster as? CellExecutionListener)
        ?.executionStatusReset(pointer, notebook)
    }
  }

  override fun getProgressStatus(cellPointer: NotebookIntervalPointer): ProgressStatus? =
    cellStatus[cellPointer]

  override fun disposeEditor(editor: Editor) {
    clearData(editor)
  }

  internal fun clearData(editor: Editor) {
    ThreadingAssertions.assertEventDispatchThread()
    // Converting to a set means each pointer is reset at most once.
    val cellPointers = editor.getAllIntervalPointers().toSet()
    // An editor with no cell pointers skips the notebook lookup entirely.
    if (cellPointers.isNotEmpty()) {
      val notebook = editor.getNotebookFile()
      for (ptr in cellPointers) {
        resetStatus(ptr, notebook)
      }
    }
  }

  /**
   * The document is fetched under a read action and is null when the file has none.
   */
  private fun BackedNotebookVirtualFile.getDocumentForNotebook(): Document? =
    ReadAction.compute<Document?, Throwable> { FileDocumentManager.getInstance().getDocument(file) }
}
