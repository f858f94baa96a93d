/*
 * Resets every code, SQL and data-import cell in the notebook inside one write action: outputs,
 * execution count and start time become null, the cell's progress status is cleared and an output
 * update is signalled. Cells from computeCells are paired with editor interval pointers by
 * position.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.nbformat.outputUpdated
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.WriteAction
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterClearOutputsAction private constructor() : JupyterEditorActionBase() {
  override fun actionPerformed(event: AnActionEvent) {
    val jupyterExecutionData = event.dataContext.getJupyterExecutionData() ?: return
    val project = event.project ?: return
    val editor = event.dataContext.getJupyterEditor() ?: return
    val jupyterFile = jupyterExecutionData.notebookVirtualFile
    val inlayProgressStatusManagerInstance = JupyterInlayProgressStatusManager.getInstance(project)
    WriteAction.run<Throwable> {
      val intervalPointers = editor.getAllIntervalPointers()
      val notebook = jupyterFile.notebook
      val cells = notebook.computeCells()
      for ((index, cell) in cells.withIndex()) {
        // Relies on the pointer list and computeCells listing the same cells in the same order, so
        // index i names the same cell in both.
        val cellPointer = intervalPointers[index]
        // Markdown and raw cells keep their outputs and counts.
        if (cell.cellType == JupyterCellType.CODE || cell.cellType == JupyterCellType.SQL || cell.cellType == JupyterCellType.DATA_IMPORT) {
          cell.outputs = null
          cell.executionCount = null
          cell.executionStartTime = null
          inlayProgressStatusManagerInstance.clearStatusForCell(cellPointer, jupyterFile)
          // Signalled after the fields are nulled so listeners see the cleared state.
          notebook.outputUpdated(cellPointer)
        }
      }
    }
  }
}
