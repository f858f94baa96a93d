/*
 * Editor action that turns the selected data-input cell back into a regular cell. update hides the
 * action unless the selected interval is DATA_INPUT, then labels it by metadata: file metadata
 * offers conversion to code, table metadata offers conversion to SQL, and anything else disables
 * it. actionPerformed repeats that check in the same order. File cells get generated code in a new
 * CODE cell that replaces the interval; table cells have the selection switched to the SQL
 * language. Both run in one undoable write command named after the shown text, and any missing
 * editor, project, path or helper makes it return without changes.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.JupyterCellTypeProvider
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverter
import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.DumbAwareAction
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Allows to convert data input cell to the code representation.
 */
private class JupyterDataInputConvertToCodeAction : DumbAwareAction() {

  /**
   * File metadata is tested before table metadata, so a cell carrying both is offered the to-code
   * conversion.
   */
  override fun update(e: AnActionEvent) {
    val cellIntervalOver = NotebookDataContext.getSelectedCellInterval(e.dataContext)
    if (cellIntervalOver == null || JupyterCellLinesProvider.Util.getJupyterCellType(cellIntervalOver) != JupyterCellType.DATA_INPUT) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    e.presentation.isVisible = true
    // The cell may be missing at this ordinal, for example if no notebook file is found; a null
    // cell falls through to the disabled branch.
    val cellOver = getNotebookFile(e)?.notebook?.getCellOrNull(cellIntervalOver.ordinal)
    when {
      cellOver != null && getHasFileMetadata(cellOver) -> {
        e.presentation.isEnabledAndVisible = true
        e.presentation.text = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.code.text")
        e.presentation.description = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.code.description")
      }
      cellOver != null && getHasTableMetadata(cellOver) -> {
        e.presentation.isEnabledAndVisible = true
        e.presentation.text = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.sql.text")
        e.presentation.description = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.sql.description")
      }
      else -> {
        // The to-code text is still set here so the presentation has a defined label while hidden.
        e.presentation.isEnabledAndVisible = false
        e.presentation.text = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.code.text")
        e.presentation.description = JupyterBundle.message("action.JupyterConvertDataImportToCodeAction.to.code.description")
      }
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val cellInterval = NotebookDataContext.getSelectedCellInterval(e.dataContext) ?: return
    val notebookFile = getNotebookFile(e) ?: return
    // Unlike update, this uses getCell rather than getCellOrNull, so the ordinal is expected to
    // exist by the time the action runs.
    val cell = notebookFile.notebook.getCell(cellInterval.ordinal)
    if (getHasFileMetadata(cell)) {
      val metadata = getDataInputMetadata(cell) ?: return
      val editor = e.dataContext.getJupyterEditor() ?: return
      val project = editor.project ?: return
      val cellCode = JupyterDataInputUtil.generateCell(
        notebookFile,
        project,
        JupyterDataInputPathWithVariableName(metadata.getFilePath(notebookFile.file.toNioPath()) ?: return,
                                             metadata.variableName), DataInputCodeGenerationContext.FOR_CONVERSION)
      // makeCell wraps the generated code in the editor's cell markup as a CODE cell; without an
      // edit helper the action stops.
      val cellText = NotebookCellLinesEditHelper.getOrNull(editor)?.makeCell(cellCode, NotebookCellLines.CellType.CODE) ?: return
      // Running inside a write command makes the replacement one undo step, labelled with the
      // current presentation text.
      WriteCommandAction.writeCommandAction(project)
        .withName(e.presentation.text)
        .run<Throwable> { NotebookCellConverter.replaceCellWithUndoSupport(editor, cellText, cellInterval, NotebookCellLines.get(editor)) }
    }
    else if (getHasTableMetadata(cell)) {
      val editor = e.dataContext.getJupyterEditor() ?: return
      val project = editor.project ?: return
      WriteCommandAction.writeCommandAction(project).withName(e.presentation.text).run<Throwable> {
        // A return here leaves the write command without touching the document.
        val selection = editor.getCellSelectionModel() ?: return@run
        val langData = JupyterLangData.getDataByJupyterCellType(notebookFile, JupyterCellTypeProvider.providerByType(JupyterCellType.SQL)) ?: return@run
        // The conversion works on the editor's current cell selection, not only on cellInterval.
        NotebookCellConverter.convertCells(editor, NotebookCellLines.get(editor), selection, langData)
      }
    }
  }

  /**
   * BGT lets update read the notebook model off the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
