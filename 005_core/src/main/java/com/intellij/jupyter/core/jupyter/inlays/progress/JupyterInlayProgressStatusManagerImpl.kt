/*
 * Tracks the execution progress of each Jupyter notebook cell and forwards every change to the
 * notebook's cell execution listeners. Two concurrent maps keyed by interval pointers hold the
 * state: one stores the current ProgressStatus and the other stores the session id whose output a
 * cell last received. A cell moves to QUEUED on submission, to RUNNING when it starts, and to
 * STOPPED_OK, STOPPED_ERROR or CANCELLED when it stops. An error or abort also clears RUNNING from
 * the notebook's other cells. A status entry is removed, with a reset event, when it is cleared
 * explicitly, when its editor is disposed, or when its runtime session is deleted.
 */
package com.intellij.jupyter.core.jupyter.inlays.progress

import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus.ABORTED
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus.ERROR
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus.OK
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeListener
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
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

internal class JupyterInlayProgressStatusManagerImpl(private val project: Project) : JupyterInlayProgressStatusManager, Disposable {
  /**
   * Current progress per cell. Entries are removed rather than stored as null, so a missing entry
   * means there is no status to show.
   */
  private val cellStatus = NotebookIntervalPointerConcurrentMap<ProgressStatus>(project.messageBus, this)
  /**
   * Session id of the session that last added output to each cell. It is removed on resubmission,
   * so hasOutput reports false until the cell gets new output.
   */
  private val cellsWithOutput = NotebookIntervalPointerConcurrentMap<JupyterNotebookSessionId>(project.messageBus, this)

  init {
    JupyterRuntimeListener.register(this, object : JupyterRuntimeListener {
      override fun sessionCreated(session: JupyterNotebookSession) {}

      override fun sessionDeleted(session: JupyterNotebookSession) {
        // clearData asserts the event dispatch thread, so the cleanup is posted with invokeLater.
        // If no editor is open for the session's origin file, nothing is cleared.
        ApplicationManager.getApplication().invokeLater {
          val jupyterEditor = JupyterHelper.getJupyterEditorByOriginalVirtualFile(session.virtualFile.originFile)
          if (jupyterEditor != null) clearData(jupyterEditor)

        }
      }
    })
  }

  override fun dispose() {}

  override fun executionSubmitted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {
    cellsWithOutput.remove(cellPointer)
    // The old output marker is dropped before the cell is marked QUEUED. Each event is sent to
    // listeners twice: once with only the pointer and once with the notebook as well.
    cellStatus.set(cellPointer, ProgressStatus.QUEUED)
    notebook.notebook.listeners.cellExecutionListeners.multicaster.executionSubmitted(cellPointer)
    notebook.notebook.listeners.cellExecutionListeners.multicaster.executionSubmitted(cellPointer, notebook)
  }

  override fun executionStarted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile, startTime: ZonedDateTime) {
    ThreadingAssertions.assertEventDispatchThread()
    cellStatus.set(cellPointer, ProgressStatus.RUNNING)
    // If the pointer no longer resolves to a cell, the status stays RUNNING but the start time is
    // not stored and listeners are not notified.
    val interval = cellPointer.get() ?: return
    val cell = notebook.notebook.getCell(interval.ordinal)
    cell.executionStartTime = startTime
    notebook.notebook.listeners.cellExecutionListeners.multicaster.executionStarted(cellPointer, startTime)
    notebook.notebook.listeners.cellExecutionListeners.multicaster.executionStarted(cellPointer, notebook, startTime)
  }

  override fun hasOutput(cellPointer: NotebookIntervalPointer, session: JupyterNotebookSession): Boolean {
    // Output counts only if it came from the same session. For example, output recorded from
    // session A makes this return false once session B asks.
    return cellsWithOutput.get(cellPointer)?.equals(session.sessionId)
           ?: false
  }

  override fun outputAdded(cellPointer: NotebookIntervalPointer, session: JupyterNotebookSession) {
    cellsWithOutput.set(cellPointer, ( session.sessionId))
  }

  override fun executionStopped(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile, jupyterStatus: JupyterExecutionStatus, endTime: ZonedDateTime) {
    ThreadingAssertions.assertEventDispatchThread()
    when (jupyterStatus) {
      ERROR, ABORTED -> {
        val cellStatus = cellStatus.get(cellPointer)
        // An error or abort only applies to a cell that is still RUNNING or QUEUED. Otherwise the
        // method returns early and no listener is notified.
        if (!setOf(ProgressStatus.RUNNING, ProgressStatus.QUEUED).contains(cellStatus)) return

        this.cellStatus.set(cellPointer, if (jupyterStatus == ERROR) ProgressStatus.STOPPED_ERROR else ProgressStatus.CANCELLED)
        setExecutionEndTime(cellPointer, notebook, endTime)
        // This runs after the failing cell has its final status, so the sweep skips that cell. It
        // removes RUNNING from other cells but leaves QUEUED cells unchanged. The returned list is
        // not used here.
        clearStatusForEachRunningCellAndCollectThem(notebook)
      }

      OK -> {
        this.cellStatus.set(cellPointer, ProgressStatus.STOPPED_OK)
        setExecutionEndTime(cellPointer, notebook, endTime)
      }
    }
    notebook.notebook.listeners.cellExecutionListeners.multicaster.executionStopped(cellPointer, jupyterStatus, endTime)
    notebook.notebook.listeners.cellExecutionListeners.multicaster.executionStopped(cellPointer, notebook, jupyterStatus, endTime)
  }

  private fun setExecutionEndTime(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile, endTime: ZonedDateTime) {
    val interval = cellPointer.get() ?: return
    val cell = notebook.notebook.getCell(interval.ordinal)

    cell.executionEndTime = endTime
  }

  override fun clearStatusForEachRunningCell(notebook: BackedNotebookVirtualFile) {
    clearStatusForEachRunningCellAndCollectThem(notebook)
  }

  private fun clearStatusForEachRunningCellAndCollectThem(notebook: BackedNotebookVirtualFile): List<NotebookIntervalPointer> {
    // Without a document for the notebook, nothing is cleared and an empty list is returned.
    val document = notebook.getDocumentForNotebook() ?: return emptyList()
    val cellsToReset = mutableListOf<NotebookIntervalPointer>()
    val pointerFactory = NotebookIntervalPointerFactory.get(project, document)
    // The factory is asked for the pointer of each current interval, so that pointer can be used
    // to look up the status map.
    for (interval in NotebookCellLines.get(document).intervals) {
      val ptr = pointerFactory.create(interval)
      if (cellStatus.get(ptr) == ProgressStatus.RUNNING) {
        resetStatus(ptr, notebook)
        cellsToReset.add(ptr)
      }
    }
    return cellsToReset
  }

  override fun clearStatusForCell(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {
    resetStatus(cellPointer, notebook)
  }

  private fun resetStatus(pointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {
    // A reset event fires only when an entry existed, so clearing the same cell again stays
    // silent. The null-safe chain skips notification when the notebook is unavailable.
    val updated =
      if (cellStatus.get(pointer) != null) {
        cellStatus.remove(pointer)
        true
      }
      else {
        false
      }

    if (updated) notebook.notebookOrNull?.listeners?.cellExecutionListeners?.multicaster?.executionStatusReset(pointer, notebook)
  }

  override fun getProgressStatus(cellPointer: NotebookIntervalPointer): ProgressStatus? {
    return cellStatus.get(cellPointer)
  }

  override fun disposeEditor(editor: Editor) {
    clearData(editor)
  }

  internal fun clearData(editor: Editor) {
    ThreadingAssertions.assertEventDispatchThread()

    // Converting to a set drops duplicate pointers, so each cell is reset and reported only once.
    val cellPointers = getAllIntervalPointers(editor).toSet()

    if (cellPointers.isNotEmpty()) {
      val notebook = editor.notebookFile

      for (ptr in cellPointers) {
        resetStatus(ptr, notebook)
      }
    }
  }

  private fun BackedNotebookVirtualFile.getDocumentForNotebook(): Document? {
    // The document lookup is wrapped in a read action so this helper can be called from any
    // thread.
    return ReadAction.compute<Document?, RuntimeException> { FileDocumentManager.getInstance().getDocument(this.file) }
  }
}
