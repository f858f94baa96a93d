/*
 * Converts the selected notebook cells to raw cells. update offers the action only when cells are
 * selected and they are not all raw already. actionPerformed runs the conversion inside a named
 * write command.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverter
import com.intellij.jupyter.core.core.impl.actions.convert.NotebookConvertCellAction
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getSelectedJupyterCells
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.util.ThrowableRunnable
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal class JupyterConvertToRawCellAction private constructor() : JupyterEditorActionBase() {
  override fun update(e: AnActionEvent) {
    super.update(e)
    val dataContext = e.dataContext
    val cellTypes = dataContext.getSelectedJupyterCells()?.map { it.cellType }?.distinct()
    // The base class's result must also allow it. A selection of code and raw cells stays enabled,
    // while a selection of only raw cells is hidden.
    e.presentation.isEnabledAndVisible = e.presentation.isEnabledAndVisible && cellTypes != null && cellTypes.singleOrNull() != JupyterCellType.RAW
    // In popups, such as the one opened by the cell type combo box, the entry reads as the raw
    // type label.
    if (e.place == "popup") {
      e.presentation.text = JupyterBundle.message("jupyter.cell.type.raw")
    }
  }

  override fun actionPerformed(event: AnActionEvent) {
    val editor = event.dataContext.getJupyterEditor() ?: return
    val project = event.project ?: return

    val actionName = JupyterBundle.message("convert.cell.command.name",
                                         NotebookConvertCellAction.makeName(JupyterCellType.RAW))

    // Running inside a write command makes the conversion a single named, undoable edit.
    WriteCommandAction.writeCommandAction(project).withName(actionName).run(ThrowableRunnable {
      val lines = NotebookCellLines.get(editor)
      val selection = editor.getCellSelectionModel()
      // Without a cell selection model the command ends without changing any cells.
      if (selection == null) return@ThrowableRunnable

      // The raw language data sets the target form for every selected cell.
      NotebookCellConverter.convertCells(
        editor,
        lines,
        selection,
        JupyterLangData.rawData
      )
    })
  }
}
