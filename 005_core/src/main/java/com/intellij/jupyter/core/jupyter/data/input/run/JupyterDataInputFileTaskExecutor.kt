/*
 * Runs data-input notebook cells in two steps. First, a data-input cell that has file metadata is
 * queued with the metadata stored in the task options under a key. When that task runs, the file
 * path is resolved against the notebook's path and code is generated for it, and a new cell task
 * carrying that code replaces the original. Any failure produces a task whose code is a
 * language-specific error message instead.
 */
package com.intellij.jupyter.core.jupyter.data.input.run

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutor
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputPathWithVariableName
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputUtil
import com.intellij.jupyter.core.jupyter.data.input.hasFileMetadata
import com.intellij.jupyter.core.jupyter.data.input.importFileMetadataOrDefault
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.nio.file.InvalidPathException

class JupyterDataInputFileTaskExecutor : JupyterTaskExecutor {
  override fun createTasksIfApplicable(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, document: Document, cellPointer: NotebookIntervalPointer): List<JupyterExecutionTask>? {
    // An interval that no longer resolves yields null, so the cell is skipped here.
    val interval = cellPointer.get() ?: return null
    if (with(JupyterCellLinesProvider.Util) { interval.jupyterCellType } != JupyterCellType.DATA_INPUT) return null
    val cell = notebookVirtualFile.notebook.getCell(interval.ordinal)
    // Old outputs are cleared for every data-input cell, even one that returns null just below for
    // lacking metadata.
    cell.outputs = null
    if (!cell.hasFileMetadata)
      return null
    // The cell's own text is still sent, and the metadata travels in the options so
    // executeIfApplicable can recognise the task and rewrite it.
    val metadata = JupyterDataInputGenerateCodeTaskData(cell.importFileMetadataOrDefault)
    return listOf(
      JupyterExecutionTask(document.getContentText(interval).toString(),
                           JupyterExecutionTask.Options.cellExecution(cellPointer).withData(JupyterDataInputGenerateCodeTaskData.key, metadata),
                           onError = { JupyterNotification.displayAndLogError(project, it) },
                           notebookVirtualFile = notebookVirtualFile,
                           virtualFileForSession = notebookVirtualFile,
                           project = project))
  }

  override suspend fun executeIfApplicable(task: JupyterExecutionTask): JupyterTaskExecutorResult? {
    val project = task.project ?: return null
    // Only tasks carrying the data key are handled; for any other task this returns null.
    val data = task.options.get(JupyterDataInputGenerateCodeTaskData.key) ?: return null
    val language: Language = task.notebookVirtualFile.notebook.language
    val presentableFileName = data.metadata.presentableFilePath
    // A null or blank name becomes an error task instead of failing; a null name appears in the
    // message as 'null'.
    if (presentableFileName.isNullOrBlank()) {
      return JupyterTaskExecutorResult.FinishedSuccessfully(
        makeTask(task, project, showError("unknown file '$presentableFileName'", language)))
    }
    // A malformed path throws InvalidPathException and is treated like an unresolved one.
    val path = try {
      data.metadata.getFilePath(task.notebookVirtualFile.file.toNioPath())
    }
    catch (_: InvalidPathException) {
      return JupyterTaskExecutorResult.FinishedSuccessfully(
        makeTask(task, project, showError("unknown file '$presentableFileName'", language)))
    }
    if (path == null) {
      return JupyterTaskExecutorResult.FinishedSuccessfully(
        makeTask(task, project, showError("unknown file '$presentableFileName'", language)))
    }
    // One path should yield exactly one snippet; zero or several fall back to the error message.
    return JupyterTaskExecutorResult.FinishedSuccessfully(
      makeTask(task, project, JupyterDataInputUtil.generateCells(task.notebookVirtualFile, project,
                                                                 listOf(JupyterDataInputPathWithVariableName(path, data.metadata.variableName)),
                                                                 DataInputCodeGenerationContext.FOR_EXECUTION)
        .singleOrNull()
               ?: showError("unknown file '$presentableFileName'", language))
    )
  }

  private fun showError(text: String, notebookLanguage: Language): String {
    // Throws if no extension supplies a message for the notebook language, because the result is
    // asserted non-null.
    return JupyterDataInputErrorMessageFactory.makeErrorMessage(text, notebookLanguage)!!
  }

  /**
   * The class keeps no per-task state, so cancellation and interruption have nothing to clean up.
   */
  override fun onTasksCanceled(taskWithError: JupyterExecutionTask, canceledTasks: List<JupyterExecutionTask>) {
  }

  override fun interruptExecution(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {
  }

  /**
   * The new task targets the same cell but lacks the data key, so this executor will not handle it
   * again; the original options must hold a cell pointer.
   */
  private fun makeTask(task: JupyterExecutionTask, project: Project, code: String) =
    JupyterExecutionTask(code, JupyterExecutionTask.Options.cellExecution(task.options.cellPointer!!),
                         onError = { JupyterNotification.displayAndLogError(task.project, it) },
                         notebookVirtualFile = task.notebookVirtualFile,
                         virtualFileForSession = task.notebookVirtualFile,
                         project = project)
}
