/*
 * Queues notebook cells for execution. runCells saves all documents, then goes through the cell
 * pointers in order. It hands each cell to an alternative executor when one applies, or wraps a
 * code cell's text in a JupyterExecutionTask on the project's execution queue. Every cell is then
 * marked as executed, and the queue is started once all cells have been submitted.
 */
package com.intellij.jupyter.core.jupyter.actions.utils

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.CellRunMode
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueManager
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorProvider
import com.intellij.jupyter.core.jupyter.connections.ui.JupyterErrorReporter
import com.intellij.jupyter.core.jupyter.nbformat.cellExecuted
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.ThreadingAssertions

/**
 * Responsible for managing Jupyter cell execution
 */
object JupyterRunner {
  fun runCells(project: Project,
               cellsPointers: List<NotebookIntervalPointer>,
               editor: Editor,
               notebookVirtualFile: BackedNotebookVirtualFile,
               cellRunMode: CellRunMode = CellRunMode.RUN,
               overrideVirtualFileForSession: BackedNotebookVirtualFile = notebookVirtualFile) {
    // Callers must hold read access, because cell intervals and document text are read below.
    ThreadingAssertions.assertReadAccess();
    // Cells are never run from a diff editor.
    if (editor.editorKind == EditorKind.DIFF) {
      return
    }

    // Every open document is saved before any task is queued.
    FileDocumentManager.getInstance().saveAllDocuments()

    val queue = JupyterExecutionQueueManager.getInstance(project)
    for (cellPointer in cellsPointers) {
      // The pointer may no longer resolve, giving null; such a cell is neither queued as code nor
      // skipped by cellExecuted.
      val interval = cellPointer.get()
      // When an alternative executor returns tasks, they are submitted and started at once, and
      // the standard code path is skipped.
      if (JupyterTaskExecutorProvider.createTasksIfApplicable(project, notebookVirtualFile, editor.document, cellPointer).also {
          if (it != null) queue.submitTasksAndStart(it)
        } != null) {
        // No-op, the execution is handled by an alternative executor.
      }
      else if (interval != null && interval.type == NotebookCellLines.CellType.CODE) {
        // The code sent is the cell text plus a newline, e.g. "x = 1" becomes "x = 1\n".
        val code = editor.document.getContentText(interval) + "\n"
        val task = JupyterExecutionTask(
          code,
          JupyterExecutionTask.Options.cellExecution(cellPointer),
          { e -> JupyterErrorReporter.displayAndLogError(project, e) },
          null,
          notebookVirtualFile,
          overrideVirtualFileForSession,
          project
        )

        // This only queues the task; nothing runs until startExecution below, so every code cell
        // from this call is queued before the first one starts.
        queue.submitTask(task)
      }
      // Called for every pointer, including markdown cells, unresolved pointers and cells taken by
      // an alternative executor.
      cellExecuted(notebookVirtualFile.notebook, cellPointer, cellRunMode)
    }

    queue.startExecution(notebookVirtualFile)
  }
}
