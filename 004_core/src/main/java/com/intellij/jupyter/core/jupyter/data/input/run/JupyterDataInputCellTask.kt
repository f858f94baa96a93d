/*
 * Executes a data input cell by generating code from its metadata and running that code through a
 * JupyterKernelCellTask on the same cell pointer. generateCode resolves the cell's file path
 * against the notebook file's path. It asks JupyterDataInputUtil for code for that single path and
 * variable name. Every failure returns an error message text built for the notebook's language in
 * place of code: a blank path, an unresolvable or invalid path, or anything other than exactly one
 * generated cell.
 */
package com.intellij.jupyter.core.jupyter.data.input.run

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.executor.kernel.JupyterKernelCellTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputPathWithVariableName
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputUtil
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import java.nio.file.InvalidPathException
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.VisibleForTesting

/**
 * Task that generates and executes code for a data input cell
 *
 * See [JupyterDataInputGenerateCodeTaskData]
 */
internal class JupyterDataInputCellTask(
  val data: JupyterDataInputGenerateCodeTaskData,
  notebookVirtualFile: BackedNotebookVirtualFile,
  project: Project,
  override val cellPointer: NotebookIntervalPointer,
) : JupyterExecutionTask(notebookVirtualFile, project), JupyterCellTask {

  override suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult? {
    // A project that is no longer available aborts the task before any code is generated.
    val project = project ?: return JupyterTaskExecutorResult.Aborted
    val codeToExec = generateCode()
    val oldTask = JupyterKernelCellTask(cellPointer, notebookVirtualFile, project, codeToExec)
    return oldTask.doExecuteTask(scope)
  }

  @VisibleForTesting
  fun generateCode(): String {
    // Precondition: the project must be set; doExecuteTask checks this before calling, so direct
    // callers must ensure it too.
    val project = project!!
    val notebookLanguage = notebookVirtualFile.notebook.language
    val notebookRelativedFilePath = data.metadata.presentableFilePath
    // Built once and reused for every failure path below; a null path is embedded in the message
    // as the text "null".
    val errorText = showError("unknown file '$notebookRelativedFilePath'", notebookLanguage)

    if (notebookRelativedFilePath == null || notebookRelativedFilePath.isBlank()) return errorText

    val variableName = data.metadata.variableName

    // The cell's path is resolved against the notebook file's own path; both a null result and
    // InvalidPathException fall back to errorText.
    val fullPath: Path = try {
      data.metadata.getFilePath(notebookVirtualFile.file.toNioPath()) ?: return errorText
    }
    catch (e: InvalidPathException) {
      return errorText
    }

    val variablePath = JupyterDataInputPathWithVariableName(fullPath, variableName)

    // Generated with DataInputCodeGenerationContext.FOR_EXECUTION, so the output is meant to run
    // in the kernel rather than be inserted as cells.
    val cells = JupyterDataInputUtil.generateCells(notebookVirtualFile,
                                                   project,
                                                   listOf(variablePath),
                                                   DataInputCodeGenerationContext.FOR_EXECUTION)
    // Exactly one generated cell is expected for one path; zero or several results both give
    // errorText.
    return cells.singleOrNull() ?: errorText
  }

  /**
   * Expects the factory to return a message for every notebook language; a null result throws
   * here.
   */
  private fun showError(text: String, notebookLanguage: Language): String = JupyterDataInputErrorMessageFactory.makeErrorMessage(text, notebookLanguage)!!
}
