/*
 * Converts the selected notebook cells to raw cells. The updater builds on the base updater: the
 * action shows only when the earlier checks pass, a cell selection exists and that selection is
 * not made up entirely of raw cells, and in popups it is relabelled. actionPerformed runs the
 * conversion inside one named write command, so the change is a single undoable step.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverter
import com.intellij.jupyter.core.core.impl.actions.convert.NotebookConvertCellAction
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getSelectedJupyterCells
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterConvertToRawCellAction private constructor() : JupyterEditorActionBase() {
  override fun createActionUpdater(): JupyterActonUpdater = super.createActionUpdater().derive {
    addEnabledAndVisibleProvider { _, e ->
      val dataContext = e.dataContext
      val selectedTypes = getSelectedJupyterCells(dataContext)?.map { it.cellType }?.distinct()

      // A mixed selection such as CODE and RAW gives two distinct types, so singleOrNull returns
      // null and the action stays enabled; an empty selection list passes the same way, and only
      // an all-raw selection disables it.
      e.presentation.isEnabledAndVisible && selectedTypes != null && selectedTypes.singleOrNull() != JupyterCellType.RAW
    }

    // The short raw-cell label is used only in popups; other places keep the template text.
    addVisualCustomizer { _, e ->
      if (e.place == ActionPlaces.POPUP) e.presentation.setText(JupyterBundle.message("jupyter.cell.type.raw"))
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val dataContext = e.dataContext

    val editor = getJupyterEditor(dataContext) ?: return
    val project = e.project ?: return

    @Suppress("DialogTitleCapitalization")
    val name = JupyterBundle.message("convert.cell.command.name", NotebookConvertCellAction.makeName(JupyterCellType.RAW))

    WriteCommandAction.writeCommandAction(project).withName(name).run<Throwable> {
      val lines = NotebookCellLines.get(editor)
      // Without a cell selection model the command ends without converting any cells.
      val selectionModel = getCellSelectionModel(editor) ?: return@run
      NotebookCellConverter.convertCells(editor, lines, selectionModel, JupyterLangData.rawData)
    }
  }
}
