/*
 * Turns a selected data-input notebook cell into either generated code or an SQL cell. update()
 * checks the selected cell's Jupyter type and then its metadata to pick visibility and labels, and
 * actionPerformed() re-reads the same selection and branches the same way. File metadata produces
 * a generated code cell that replaces the original. Table metadata instead converts the selection
 * to SQL. Both edits run inside a write command named after the presentation text.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.JupyterCellTypeProvider
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverter
import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.DumbAwareAction
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

private class JupyterDataInputConvertToCodeAction :  DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    // With no selected cell interval, the action is hidden and disabled.
    val selectedCellInterval = NotebookDataContext.getSelectedCellInterval(e.dataContext) ?: return e.presentation.setEnabledAndVisible(false)
    if (with(JupyterCellLinesProvider.Util) { selectedCellInterval.jupyterCellType } != JupyterCellType.DATA_INPUT) return e.presentation.setEnabledAndVisible(false)
    e.presentation.isVisible = true

    val file = e.notebookFile
    // getCellOrNull allows a missing notebook or ordinal, and a null cell falls through to the
    // disabled branch.
    val cell = file?.notebook?.getCellOrNull(selectedCellInterval.ordinal)
    // File metadata is tested before table metadata, so a cell with both is offered as a code
    // conversion, matching the branch order in actionPerformed.
    if (cell?.hasFileMetadata == true) {
      e.presentation.setEnabledAndVisible(true)
      e.presentation.text = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.code.text")
      e.presentation.description = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.code.description")
    }
    else if (cell?.hasTableMetadata == true) {
      e.presentation.setEnabledAndVisible(true)
      e.presentation.text = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.sql.text")
      e.presentation.description = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.sql.description")
    }
    else {
      // Hidden, but the labels are still reset to the code variant so text from an earlier SQL
      // update does not carry over.
      e.presentation.setEnabledAndVisible(false)
      e.presentation.text = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.code.text")
      e.presentation.description = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.code.description")
    }
  }

  /**
   * update only reads data context and notebook state, so it is declared to run on a background
   * thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val interval = NotebookDataContext.getSelectedCellInterval(e.dataContext) ?: return

    val file = e.notebookFile ?: return
    val cell = file.notebook.getCell(interval.ordinal)
    if (cell.hasFileMetadata) {
      val metadata = cell.dataInputMetadata ?: return
      val editor = e.dataContext.getJupyterEditor() ?: return
      val project = editor.project ?: return

      // The metadata path is resolved against the notebook file's own path, and a null result
      // stops without any edit.
      val cellPath = metadata.getFilePath(file.file.toNioPath())
      cellPath ?: return
      // Code is generated for conversion, binding the resolved path to the variable name stored in
      // the metadata.
      val cellContent = JupyterDataInputUtil.generateCell(file, project, JupyterDataInputPathWithVariableName(cellPath, metadata.variableName), DataInputCodeGenerationContext.FOR_CONVERSION)
      val cellLines = NotebookCellLinesEditHelper.get(editor)
      // The editor's edit helper formats the content as code-cell text; without a helper, nothing
      // is changed.
      val cellText = cellLines?.makeCell(cellContent, NotebookCellLines.CellType.CODE) ?: return

      // this actions needs to be executed inside of a command
      WriteCommandAction.writeCommandAction(project).withName(e.presentation.text).run<Nothing> {
        // The whole selected interval is swapped for the new text through the undo-aware
        // converter.
        NotebookCellConverter.replaceCellWithUndoSupport(editor, cellText, interval, NotebookCellLines.get(editor))
      }
    }
    else if (cell.hasTableMetadata) {
      val editor = e.dataContext.getJupyterEditor() ?: return
      val project = editor.project ?: return

      WriteCommandAction.writeCommandAction(project).withName(e.presentation.text).run<Nothing> {
        // return@run leaves the command without changes if no selection model or SQL language data
        // exists.
        val selectionModel = editor.getCellSelectionModel() ?: return@run
        val lang = JupyterLangData.getDataByJupyterCellType(file, JupyterCellTypeProvider.providerByType(JupyterCellType.SQL)) ?: return@run
        // The converter works from the selection model, so every selected cell is converted to the
        // SQL language.
        NotebookCellConverter.convertCells(
          editor,
          NotebookCellLines.get(editor),
          selectionModel,
          lang
        )
      }
    }
  }
}
