/*
 * Queues cells of a notebook editor for execution. Each pointer is first offered to an alternative
 * task provider. Otherwise, code cells become Jupyter execution tasks built from their text, and
 * Markdown cells are rendered unless the setting renders them on focus loss. Each processed
 * pointer is marked executed in the notebook model, and the queue is started once for the notebook
 * after the loop.
 */
package com.intellij.jupyter.core.jupyter.actions.utils

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.markdown.MarkdownEditorCell
import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.jupyter.actions.CellRunMode
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueManager
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorProvider
import com.intellij.jupyter.core.jupyter.nbformat.cellExecuted
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.ThreadingAssertions

object JupyterRunner {

  fun runCells(
    project: Project,
    cellsPointers: List<NotebookIntervalPointer>,
    editor: Editor,
    notebookVirtualFile: BackedNotebookVirtualFile,
    cellRunMode: CellRunMode = CellRunMode.RUN,
    overrideVirtualFileForSession:BackedNotebookVirtualFile=notebookVirtualFile,
  ) {
    // The caller must hold read access, because cell intervals and document text are read below.
    ThreadingAssertions.assertReadAccess()

    // Diff editors never run cells, and the method returns before saving anything.
    if (editor.editorKind == EditorKind.DIFF) return

    // All open documents are saved before any task is queued.
    FileDocumentManager.getInstance().saveAllDocuments()

    val queue = JupyterExecutionQueueManager.getInstance(project)
    for (cellPointer in cellsPointers) {
      // A pointer that no longer resolves gives null; it matches no branch below but still reaches
      // cellExecuted.
      val interval = cellPointer.get()

      // Non-null tasks replace the default handling for this cell and are started immediately by
      // submitTasksAndStart.
      val alternativeExecutorTasks = JupyterTaskExecutorProvider.createTasksIfApplicable(project, notebookVirtualFile, editor.document, cellPointer)
      if (alternativeExecutorTasks != null) {
        queue.submitTasksAndStart(alternativeExecutorTasks)
      }
      else if (interval?.type == NotebookCellLines.CellType.CODE) {
        // If it's a code cell, execute it through Jupyter
        val text = editor.document.getContentText(interval) + "\n"
        // The options bind the task to this pointer, errors are shown and logged, and the session
        // file defaults to the notebook itself unless overrideVirtualFileForSession is given.
        val task = JupyterExecutionTask(
          text,
          JupyterExecutionTask.Options.cellExecution(cellPointer),
          { e -> JupyterNotification.displayAndLogError(project, e) },
          notebookVirtualFile = notebookVirtualFile,
          virtualFileForSession = overrideVirtualFileForSession,
          project = project
        )
        // This only queues the task; execution begins at startExecution after the loop.
        queue.submitTask(task)
      }
      else if (interval?.type == NotebookCellLines.CellType.MARKDOWN &&
               !JupyterDSSettings.instance.autoRunMarkdownCellOnFocusLeave) {
        // If it's a Markdown cell, render it instead of executing
        val manager = NotebookCellInlayManager.get(editor)
        // If the manager or the cell is null, the Markdown cell is left unrendered.
        val markdownCell = manager?.getCell(cellPointer)
        markdownCell?.getExtension(MarkdownEditorCell::class)?.rendered?.set(true)
      }
      // This runs for each pointer, whichever branch handled it, including unresolved ones.
      notebookVirtualFile.notebook.cellExecuted(cellPointer)
    }
    // This runs once after all submissions, even when cellsPointers is empty.
    queue.startExecution(notebookVirtualFile)
  }
}
