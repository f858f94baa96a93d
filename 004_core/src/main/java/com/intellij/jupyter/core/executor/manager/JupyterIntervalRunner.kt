/*
 * Queues a batch of notebook cells on the notebook's execution manager and returns one deferred
 * result per submitted cell. First, every document except the notebook's own is saved: the
 * notebook document is looked up under a read action and saving runs under a write action. Cells
 * whose progress status is queued or running are dropped. The returned list can therefore be
 * shorter than the input, and its positions need not match the input pointers.
 */
package com.intellij.jupyter.core.executor.manager

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.JupyterExecutionState
import com.intellij.jupyter.core.executor.cell.JupyterCellTaskBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object JupyterIntervalRunner {
  suspend fun runCells(
    project: Project,
    cellsPointers: List<NotebookIntervalPointer>,
    notebookVirtualFile: BackedNotebookVirtualFile,
  ): List<CompletableDeferred<JupyterTaskExecutorResult>> {
    val fileDocumentManager = FileDocumentManager.getInstance()
    // If no document is loaded, this is null, and the filter below then lets every document be
    // saved.
    val document: Document? = readAction { fileDocumentManager.getDocument(notebookVirtualFile.file) }
    // Save every document except the notebook itself
    writeAction { fileDocumentManager.saveDocuments { it != document } }
    val queue = JupyterExecutionManager.getInstance(project, notebookVirtualFile)

    return cellsPointers.mapNotNull { cellPointer ->
      val state = with(JupyterExecutionState) { notebookVirtualFile.jupyterExecutionState }
      val progressStatus = state?.getProgressStatus(cellPointer)

      // Cells already queued or running are skipped
      val isRunning = progressStatus in setOf(ProgressStatus.QUEUED, ProgressStatus.RUNNING)

      if (isRunning) {
        return@mapNotNull null
      }

      JupyterCellTaskBuilder.createTask(
        project,
        notebookVirtualFile,
        cellPointer,
      )

    }.map {
      // The list is built eagerly, so every status check finishes before the first task is
      // submitted.
      queue.submitTask(it)
    }
  }
}
