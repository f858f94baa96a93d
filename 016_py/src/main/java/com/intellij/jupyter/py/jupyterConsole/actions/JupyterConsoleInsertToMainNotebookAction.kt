/*
 * Copies the cell selected in a Jupyter console into the notebook the console was opened from, and
 * appends it after that notebook's last cell. Both update and actionPerformed follow the same
 * chain: the console file, then the original notebook file through the console service, then that
 * notebook's open editor through getRealEditor. The cell passes through the clipboard:
 * actionPerformed pushes it there, then reads it back inside one write command that inserts the
 * text, copies outputs, scrolls to the new cell and selects it.
 */
package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils
import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

internal class JupyterConsoleInsertToMainNotebookAction : JupyterBaseConsoleAction() {
  override fun update(e: AnActionEvent) {
    val consoleVirtualFile = e.dataContext.getNotebookFile()
    val realVirtualFile = jupyterConsoleService.getOriginalNotebookFileByConsoleNotebookFile(consoleVirtualFile)
    val realEditor = getRealEditor(e.project, realVirtualFile)

    // If any link in the chain is missing, the action is hidden. If all links resolve but the file
    // is not a console view, the presentation is left as the platform set it.
    if (consoleVirtualFile == null ||
        realVirtualFile == null ||
        realEditor == null
    ) {
      e.presentation.setEnabledAndVisible(false)
      return
    }

    if (JupyterConsoleUtil.isJupyterConsoleView(consoleVirtualFile.file)) {
      e.presentation.setEnabledAndVisible(true)
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val dataContext = e.dataContext
    val consoleEditor = dataContext.getJupyterEditor() ?: return
    val consoleCell = NotebookDataContext.getSelectedCellInterval(e.dataContext) ?: return
    val consoleVirtualFile = e.dataContext.getNotebookFile() ?: return
    val realVirtualFile = jupyterConsoleService.getOriginalNotebookFileByConsoleNotebookFile(consoleVirtualFile) ?: return
    val realEditor = getRealEditor(project, realVirtualFile) ?: return
    val realDocument = realEditor.document
    val cellLines = NotebookCellLines.get(realEditor)
    val cellsToInsertInfo = NotebookCellsContents(consoleEditor, listOf(consoleCell))
    cellsToInsertInfo.pushToClipboard()
    // An ordinal equal to the current cell count means after the last cell, so with 4 cells the
    // new cell gets ordinal 4. It is read before the write command runs.
    val targetOrdinal = cellLines.intervals.size

    WriteCommandAction.writeCommandAction(project).withName(getTemplateText()).run<Throwable> {
      val cellsToInsert = NotebookCellsContents.fromClipboard ?: return@run
      val cellsEditor = NotebookCellLinesEditHelper.get(realEditor)
      // Without an edit helper, the raw clipboard text is inserted as it is.
      val textToInsert = cellsEditor?.makeInsertedCells(cellsToInsert, targetOrdinal)
                         ?: cellsToInsert.rawText
      val insertedCells = with(NotebookCellLinesDocumentUtils) { realDocument.insertCells(cellLines, textToInsert, targetOrdinal) }
      cellsToInsert.jupyterCells?.let { jupyterCells ->
        NotebookCellLinesActionUtil.trySetJupyterOutputs(realEditor, cellLines, insertedCells, jupyterCells, false)
      }
      // The view scrolls to the first line of the first inserted cell, and that cell becomes the
      // only selected cell, so the user sees where it landed.
      with(NotebookCellLinesEditorUtils) { realEditor.scrollTo(insertedCells.first().lines.first, ScrollType.MAKE_VISIBLE) }
      realEditor.getCellSelectionModel()?.selectSingleCell(insertedCells.first())
    }
  }

  private fun getRealEditor(project: Project?, realVirtualFile: BackedNotebookVirtualFile?): EditorImpl? {
    if (project == null || realVirtualFile == null) {
      return null
    }
    val fileEditors = FileEditorManager.getInstance(project).getEditors(realVirtualFile.file)
    // Returns null when no JupyterFileEditor is open for the notebook or when its editor is not an
    // EditorImpl. If several are open, the first one wins.
    return fileEditors.filterIsInstance<JupyterFileEditor>().firstOrNull()?.editor as? EditorImpl
  }
}
