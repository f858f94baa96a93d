/*
 * Runs one cell or every cell of a Jupyter notebook inside the IDE and returns a plain-text report
 * for an MCP client. The entry method resolves the path to a notebook file under the project
 * directory, reads its model and document under read actions, and collects the cell interval
 * pointers. It then runs the chosen pointers through the notebook's execution manager and waits
 * for all of them. After that it reads each cell's outputs back from the model and formats them.
 * Failures are returned as strings starting with "[ERROR]" rather than thrown.
 */
package com.intellij.jupyter.mcp

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.errorMessage
import com.intellij.jupyter.core.jupyter.nbformat.getCellByPointer
import com.intellij.jupyter.core.jupyter.nbformat.lastTextOutput
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.project
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import java.nio.file.Path

class RunNotebookToolset : McpToolset {

  companion object {
    /**
     * Per-cell caps on the text and error excerpts. TOTAL_MAX_SYMBOLS then caps the whole report
     * after the cell sections are joined.
     */
    private const val MAX_TEXT_SYMBOLS = 200
    private const val MAX_ERROR_SYMBOLS = 2000
    private const val TOTAL_MAX_SYMBOLS = 3000
  }

  @McpTool
  @McpDescription(
    """
      Execute one or all cells of a Jupyter notebook.
      Parameters:
      - file_path: absolute path to a .ipynb file.
      - cell_id (optional): Jupyter cell ID hash (string). If omitted, the entire notebook will be executed.
      Notes:
      - This action runs inside the IDE on the file specified by file_path.
      - If the file cannot be found, the action returns an error.
      Examples:
      - {"file_path": "/abs/path/demo.ipynb", "cell_id": "13c5cec416369e19"}
      - {"file_path": "/abs/path/demo.ipynb"}
    """
  )
  suspend fun runNotebookCell(
    @McpDescription(description = "Absolute path to the .ipynb notebook") file_path: String,
    @McpDescription(description = "Optional Jupyter cell ID. If omitted, all cells are executed.") cell_id: String? = null,
  ): String {
    val project = currentCoroutineContext().project

    // A null here covers both a missing path and a file outside the project directory, yet the
    // message only speaks of a non-notebook file.
    val vf = findVirtualFileInProject(project, file_path)
      ?: return "[ERROR] Not a Jupyter notebook file: $file_path"

    // проверяем, что это бэкнутый файл и что модель читается
    val backed = BackedNotebookVirtualFile.takeIfBacked(vf)
                 ?: return "[ERROR] Not a Jupyter notebook file: $file_path"
    val notebookModel = readAction { backed.notebookOrNull }
      ?: return "[ERROR] Cannot read notebook model for $file_path."

    val doc = readAction { FileDocumentManager.getInstance().getDocument(backed.file) }
              ?: return "[ERROR] Cannot find document for $file_path"
    // The pointers come from the document, not from the model, and serve as the cell list for both
    // run modes.
    val pointers = getAllIntervalPointers(project, doc)
    if (pointers.isEmpty()) return "[ERROR] Notebook has no executable cells: $file_path"

    // A blank cell_id such as "" or "  " is treated like an omitted one, so the whole notebook
    // runs.
    return if (!cell_id.isNullOrBlank()) {
      runNotebookSingleCell(project, backed, notebookModel, pointers, cell_id)
    } else {
      runNotebookAllCells(project, backed, notebookModel, pointers)
    }
  }

  private suspend fun runNotebookAllCells(
    project: Project,
    file: BackedNotebookVirtualFile,
    notebookModel: JupyterNotebook,
    allIntervalPointers: List<NotebookIntervalPointer>,
  ): String {
    // Results are matched to pointers by position. A shorter result list makes getOrNull yield
    // null, which leads to the "UNKNOWN" status and the else branch below.
    val results: List<JupyterTaskExecutorResult> = getAllRunResults(project, file, allIntervalPointers)

    // Outputs are read only after every run has been awaited, so they reflect the finished
    // execution.
    val output = readAction {
      buildString {
        allIntervalPointers.forEachIndexed { idx, ptr ->
          val res = results.getOrNull(idx)
          val status = getResultStatusString(res)

          val cell = notebookModel.getCellByPointer(ptr)
          val errText = cell?.outputs?.errorMessage()
          val textOut = cell?.outputs?.lastTextOutput()

          // "?" stands for a pointer whose cell the model cannot resolve.
          val idLabel = cell?.id ?: "?"
          appendLine("Cell $idLabel : $status")

          when (res) {
            is JupyterTaskExecutorResult.Failed -> {
              appendLine("Error stacktrace:")
              if (!errText.isNullOrBlank()) {
                appendLine(truncateForPreview(errText, MAX_ERROR_SYMBOLS))
              } else {
                appendLine("<no error details>")
              }
            }

            JupyterTaskExecutorResult.FinishedSuccessfully -> {
              appendLine("Last lines of output:")
              if (!textOut.isNullOrBlank()) {
                appendLine(truncateForPreview(textOut, MAX_TEXT_SYMBOLS))
              } else {
                appendLine("<no output>")
              }
            }

            // Leaving the lambda here skips the appendLine() at the end of the loop, so an aborted
            // cell adds no separator line.
            JupyterTaskExecutorResult.Aborted -> {
              // прерванная ячейка: только строка статуса, без пустой строки
              return@forEachIndexed
            }

            else -> {
              //Ошибка с текстом, если есть то покажи сначала ошибку, а если её нет то покажи последний текст
              if (!errText.isNullOrBlank()) {
                appendLine("Error stacktrace:")
                appendLine(truncateForPreview(errText, MAX_ERROR_SYMBOLS))
              } else {
                if (!textOut.isNullOrBlank()) {
                  appendLine("Last lines of output:")
                  appendLine(truncateForPreview(textOut, MAX_TEXT_SYMBOLS))
                }
              }
            }
          }
          // Blank line between cell sections; the trimEnd() below removes the trailing one.
          appendLine()
        }
      }.trimEnd()
    }

    // The tail is kept, so the last cells stay visible: a 3500-character report becomes "…" plus
    // its final 3000 characters plus " (truncated head)".
    return truncateForPreview(output, TOTAL_MAX_SYMBOLS)
  }

  private suspend fun runNotebookSingleCell(
    project: Project,
    file: BackedNotebookVirtualFile,
    notebookModel: JupyterNotebook,
    allIntervalPointers: List<NotebookIntervalPointer>,
    cellId: String,
  ): String {
    // Ищем целевой указатель по id
    val targetPointer = readAction {
      // Linear scan. If ids repeat, the first matching cell is run.
      allIntervalPointers.firstOrNull { ptr -> notebookModel.getCellByPointer(ptr)?.id == cellId }
    } ?: run {
      val availableIds = readAction {
        allIntervalPointers.mapNotNull { ptr -> notebookModel.getCellByPointer(ptr)?.id }
      }
      // Cells without an id are left out of the listed IDs.
      return "[ERROR] cell_id=\"$cellId\" not found. Available IDs: ${availableIds.joinToString()}"
    }

    val results = getAllRunResults(project, file, listOf(targetPointer))

    val output = readAction {
      buildString {
        val res = results.firstOrNull()
        val status = getResultStatusString(res)
        val cell = notebookModel.getCellByPointer(targetPointer)
        val errText = cell?.outputs?.errorMessage()
        val textOut = cell?.outputs?.lastTextOutput()

        appendLine("Cell $cellId: $status")
        // Unlike the all-cells report, error text is preferred whatever the status, and only one
        // section is written per cell.
        when {
          !errText.isNullOrBlank() -> {
            appendLine("Error:")
            appendLine(truncateForPreview(errText, MAX_ERROR_SYMBOLS))
          }
          !textOut.isNullOrBlank() -> {
            appendLine("Text:")
            appendLine(truncateForPreview(textOut, MAX_TEXT_SYMBOLS))
          }
          else -> appendLine("<no output>")
        }
        appendLine()
      }.trimEnd()
    }

    return truncateForPreview(output, TOTAL_MAX_SYMBOLS)
  }

  /**
   * A null result maps to "UNKNOWN". Only Failed carries a reason into the status line.
   */
  private fun getResultStatusString(status: JupyterTaskExecutorResult?): String = when (status) {
    is JupyterTaskExecutorResult.Failed -> "FAILED: ${status.reason}"
    JupyterTaskExecutorResult.Aborted -> "ABORTED"
    JupyterTaskExecutorResult.FinishedSuccessfully -> "OK"
    else -> "UNKNOWN"
  }

  private suspend fun getAllRunResults(
    project: Project,
    file: BackedNotebookVirtualFile,
    cellsToRun: List<NotebookIntervalPointer>,
  ): List<JupyterTaskExecutorResult> {
    val runner = JupyterExecutionManager.getInstance(project, file)
    // Each returned deferred completes when its cell finishes. awaitAll suspends until all have
    // completed, and it rethrows the first failure, which then escapes the tool as an exception.
    val deferredList = runner.runCells(cellsToRun)
    return deferredList.awaitAll()
  }

  private fun findVirtualFileInProject(project: Project, absolutePath: String): VirtualFile? {
    // With no guessable project directory, every path is rejected.
    val projectDir = ProjectUtil.guessProjectDir(project) ?: return null
    // The refresh lets files created outside the IDE since the last VFS sync still be found.
    val vFile = VirtualFileManager.getInstance().refreshAndFindFileByNioPath(
      Path.of(absolutePath)
    )
    // Non-strict ancestry, so the project directory itself also passes this check. Any file
    // outside it gives null.
    return vFile?.takeIf { VfsUtilCore.isAncestor(projectDir, it, /* strict = */ false) }
  }

  /**
   * Keeps the last max characters. The output can exceed max by the marker lengths: 250 characters
   * at max 200 give "…" plus 200 characters plus the 17-character suffix.
   */
  private fun truncateForPreview(text: String, max: Int): String =
    if (text.length <= max) text else "…" + text.takeLast(max) + " (truncated head)"
}
