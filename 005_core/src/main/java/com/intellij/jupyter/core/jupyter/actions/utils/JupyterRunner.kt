/*
 * Queues a list of notebook cells on the notebook's execution queue and then starts it. For each
 * cell, tasks from an alternative executor provider take precedence. Otherwise a code cell becomes
 * a `JupyterExecutionTask` carrying its text. A markdown cell is marked rendered when auto-run on
 * focus leave is off. Every cell, of any type, is then passed to `cellExecuted`. The returned Job
 * comes from `startExecution`, or is null for diff editors.
 */
package com.intellij.jupyter.core.jupyter.actions.utils

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.markdown.MarkdownEditorCell
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueStore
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
import kotlinx.coroutines.Job

object JupyterRunner {
  fun runCells(
    project: Project,
    cellsPointers: List<NotebookIntervalPointer>,
    editor: Editor,
    notebookVirtualFile: BackedNotebookVirtualFile,
    overrideVirtualFileForSession: BackedNotebookVirtualFile = notebookVirtualFile,
  ): Job? {
    // Saves every document except the editor's own. This happens before the diff check, so it
    // occurs even when nothing runs.
    FileDocumentManager.getInstance().saveDocuments { document -> document != editor.document }

    // The caller must hold read access.
    ThreadingAssertions.assertReadAccess()
    if (editor.editorKind == EditorKind.DIFF) return null

    val executionQueue = JupyterExecutionQueueStore.getQueue(project, notebookVirtualFile)
    for (cellPointer in cellsPointers) {
      // The interval is null when the pointer no longer resolves. Such a cell matches neither
      // branch below but still reaches `cellExecuted`.
      val interval = cellPointer.get()
      val alternativeExecutorTasks = JupyterTaskExecutorProvider.createTasksIfApplicable(
        project,
        notebookVirtualFile,
        editor.document,
        cellPointer
      )
      if (alternativeExecutorTasks != null) {
        executionQueue.submitTasksAndStart(alternativeExecutorTasks)
      }
      else if (interval?.type == NotebookCellLines.CellType.CODE) {
        // A trailing newline is always appended, so a cell "x = 1" is sent as "x = 1\n".
        val code = editor.document.getContentText(interval) + "\n"
        val args = JupyterExecutionTask.Options.cellExecution(cellPointer)
        val task = JupyterExecutionTask(code, args, onError = { e ->
          JupyterNotification.displayAndLogError(project, e)
        }, null,
          notebookVirtualFile, overrideVirtualFileForSession, project)
        // Queue-level errors are ignored here; task failures surface through the `onError`
        // notification instead.
        executionQueue.submitTask(task, ignoreErrors = true)
      }
      else if (interval?.type == NotebookCellLines.CellType.MARKDOWN && !JupyterSettings.getInstance().autoRunMarkdownCellOnFocusLeave) {
        // The null-safe chain silently skips cells that have no inlay manager, cell or markdown
        // extension.
        NotebookCellInlayManager.get(editor)?.getCell(cellPointer)?.getExtension(MarkdownEditorCell::class)?.rendered?.set(true)
      }

      cellExecuted(notebookVirtualFile.notebook, cellPointer)
    }
    // Execution starts once, after all cells are submitted, and returns the queue's Job.
    return executionQueue.startExecution()
  }
}
