/*
 * Converts the selected cells to raw cells inside one named write command, so the change is a
 * single command step. update keeps the base class's checks and additionally hides the action when
 * nothing is selected or every selected cell is already raw. The conversion itself is done by
 * NotebookCellLinesActionUtil.convertCells with the raw language data.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.convert.NotebookConvertCellAction
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getSelectedJupyterCells
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterConvertToRawCellAction private constructor() : JupyterEditorActionBase() {

  override fun update(event: AnActionEvent) {
    // Runs first so its disabling (stop flag, viewer mode, non-Jupyter file) survives the
    // conjunction below.
    super.update(event)
    val cellTypes = event.dataContext.getSelectedJupyterCells()?.map { it.cellType }?.distinct()
    event.presentation.isEnabledAndVisible = event.presentation.isEnabledAndVisible
                                             && cellTypes != null
                                             && cellTypes.singleOrNull() != JupyterCellType.RAW
    // Only in the "popup" place is the text replaced with the short raw type name.
    if (event.place == "popup") {
      event.presentation.text = JupyterBundle.message("jupyter.cell.type.raw")
    }
  }

  override fun actionPerformed(event: AnActionEvent) {
    val editor = event.dataContext.getJupyterEditor() ?: return
    val project = event.project ?: return
    val commandName = JupyterBundle.message("convert.cell.command.name", NotebookConvertCellAction.makeName(JupyterCellType.RAW))
    WriteCommandAction.writeCommandAction(project).withName(commandName).run<Throwable> {
      val lines = NotebookCellLines.get(editor)
      // Without a cell selection model the command ends with no change.
      val cellSelectionModel = editor.getCellSelectionModel() ?: return@run
      NotebookCellLinesActionUtil.convertCells(
        editor,
        lines,
        cellSelectionModel,
        JupyterLangData.rawData
      )
    }
  }
}
