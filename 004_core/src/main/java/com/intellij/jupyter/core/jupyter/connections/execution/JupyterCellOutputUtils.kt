/*
 * Provides notebook cell-output helpers. It clears outputs for all cells or for one cell, joins a
 * cell's output text for copying, runs kernel-output callbacks inside a write action, and collects
 * the editors that show a notebook. clearOutputs reads cell pointers in a read action, then clears
 * outputs in a separate write action, matching cells to pointers by position.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.executor.kernel.JupyterKernelTask
import com.intellij.jupyter.core.jupyter.connections.execution.callbacks.JupyterExecutionCallbackData
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.helper.JUPYTER_EDITOR_KEY
import com.intellij.jupyter.core.jupyter.nbformat.clearCellOutput
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

object JupyterCellOutputUtils {
  /**
   * Clears the outputs of every cell in the notebook whose cell type requires it
   */
  suspend fun clearOutputs(project: Project, file: BackedNotebookVirtualFile, document: Document) {
    // If the notebook is not loaded, nothing is cleared and no action runs.
    val notebook = file.notebookOrNull ?: return

    // Pointers are gathered before the write action, so the document may change between the two
    // actions. The loop below assumes the pointers are in the same order as computeCells and that
    // there are at least as many of them.
    val cellPointers = readAction { getAllIntervalPointers(project, document) }
    writeAction {
      val cells = notebook.computeCells()
      cells.forEachIndexed { index, jupyterCell ->
        val cellPointer = cellPointers[index]

        // The cell's type provider decides; other cells keep their outputs.
        if (jupyterCell.cellTypeProvider.needToClearOutputs())
          clearCellOutput(notebook, cellPointer)
      }
    }
  }

  fun clearOutput(notebookFile: BackedNotebookVirtualFile, cellPointer: NotebookIntervalPointer) {
    // If the notebook is not loaded, this quietly does nothing.
    val notebook = notebookFile.notebookOrNull ?: return
    clearCellOutput(notebook, cellPointer)
  }

  fun getCellOutputsTextToCopy(notebookVirtualFile: BackedNotebookVirtualFile, cellIndex: Int): String? {
    val jupyterCell = notebookVirtualFile.notebook.getCell(cellIndex)
    val outputs = jupyterCell.outputs ?: return null
    
    // Outputs with no copy text are skipped. For example, outputs giving "a", null and "b" produce
    // "a\nb". An empty output list gives "" rather than null.
    val textForCopy = outputs.outputs.mapNotNull { it.getTextForCopy() }.joinToString("\n")
    return textForCopy
  }

  internal fun updateCell(task: JupyterKernelTask, message: JupyterMessage, doUpdate: (JupyterExecutionCallbackData) -> Unit) =
    WriteAction.run<RuntimeException> {
      val project = task.project
      // This check runs before the validity check, so a task without a cell pointer throws even
      // when it is no longer valid.
      if (task.options.cellPointer == null) { throw IllegalArgumentException("Jupyter task without cell couldn't update output") }
      // If the task is invalid or has no project, the callback is skipped without notice.
      if (task.isValid && project != null) {
        val updateData = JupyterExecutionCallbackData(task, message, project)
        doUpdate(updateData)
      }
    }
  
  internal fun getAllEditorsByJupyterVirtualFile(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): List<Editor> {
    val fileEditorManager = FileEditorManager.getInstance(project)
    // Only JupyterFileEditor instances contribute their text editor. Other editors for the origin
    // file are ignored.
    val result = fileEditorManager.getAllEditors(notebookVirtualFile.originFile).toMutableSet().mapNotNull {
      if (it is JupyterFileEditor) it.editor
      else null
    }
    
    val jupyterConsoleEditor = notebookVirtualFile.file.getUserData(JUPYTER_EDITOR_KEY)?.get()
    // The console editor comes from a reference in the file's user data. distinct drops it if it
    // is already one of the file editors.
    return if (jupyterConsoleEditor != null) (result + jupyterConsoleEditor).distinct() else result.distinct()
  }
}
