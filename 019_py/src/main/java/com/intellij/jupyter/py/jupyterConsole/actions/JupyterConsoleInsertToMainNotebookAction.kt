/*
 * Copies the console cell selected by the user to the end of the notebook that backs the console,
 * then scrolls to it and selects it in that notebook's editor. Both methods resolve the same
 * chain: console notebook file, its real file via the service's realVirtualFiles map, and the
 * first open Jupyter editor for that file. The cell content reaches the real document through the
 * clipboard, so the clipboard is overwritten as a side effect. The edit runs as one named write
 * command, so it can be undone in a single step.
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
import com.intellij.jupyter.core.jupyter.helper.getJupyterNotebookFile
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext.selectedCellInterval
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

/**
 * Allows to insert the selected console cell to the end of the main notebook file
 */
internal class JupyterConsoleInsertToMainNotebookAction : JupyterBaseConsoleAction() {
    override fun update(e: AnActionEvent) {
        val dataContext = e.dataContext
        val consoleVirtualFile = dataContext.getJupyterNotebookFile()
        val realVirtualFile = service.realVirtualFiles[consoleVirtualFile]
        val realEditor = getRealEditor(e.project, realVirtualFile)
        // The action is hidden when any link in the chain is missing, including when the backing
        // notebook has no open Jupyter editor.
        if (consoleVirtualFile == null || realVirtualFile == null || realEditor == null) {
            e.presentation.setEnabledAndVisible(false)
            return
        }
        // For a non-console view the presentation is left unchanged here.
        if (JupyterConsoleUtil.isJupyterConsoleView(consoleVirtualFile.file)) {
            e.presentation.setEnabledAndVisible(true)
        }
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val dataContext = e.dataContext
        val consoleEditor = dataContext.getJupyterEditor() ?: return
        val consoleCell = dataContext.selectedCellInterval ?: return
        val consoleVirtualFile = dataContext.getJupyterNotebookFile() ?: return
        val realVirtualFile = service.realVirtualFiles[consoleVirtualFile] ?: return
        val realEditor = getRealEditor(project, realVirtualFile) ?: return
        val realDocument = realEditor.document
        val cellLines = NotebookCellLines.get(realEditor)

        // Serialising the cell into clipboard form carries the text and, when present, its Jupyter
        // cell data such as outputs.
        val cellsContents = NotebookCellsContents(consoleEditor, listOf(consoleCell))
        cellsContents.pushToClipboard()
        // Taken before the write starts, the interval count is the ordinal just past the last
        // cell, so three cells give ordinal 3 and the new cell is appended.
        val targetOrdinal = cellLines.intervals.size

        WriteCommandAction.writeCommandAction(project).withName(templateText).run<Throwable> {
            // Reading the contents back from the clipboard can fail, and then nothing is inserted.
            val cellsToInsert = NotebookCellsContents.fromClipboard ?: return@run
            val helper = NotebookCellLinesEditHelper.getOrNull(realEditor)
            // With no edit helper for this editor, the raw clipboard text is inserted without
            // cell-specific formatting.
            val textToInsert = helper?.makeInsertedCells(cellsToInsert, targetOrdinal) ?: cellsToInsert.rawText
            val insertedCells = NotebookCellLinesDocumentUtils.insertCells(realDocument, cellLines, textToInsert, targetOrdinal, false)
            // Cell data such as outputs is applied only after insertion, because it needs the
            // intervals the insertion returns.
            cellsToInsert.jupyterCells?.let { outputData ->
                NotebookCellLinesActionUtil.setCellData(realEditor, cellLines, insertedCells, outputData, false)
            }
            // Scrolling and selection both target the first inserted cell, so with several
            // inserted cells the view lands on the top one.
            NotebookCellLinesEditorUtils.scrollTo(realEditor, insertedCells.first().lines.first, ScrollType.MAKE_VISIBLE)
            realEditor.getCellSelectionModel()?.selectSingleCell(insertedCells.first())
        }
    }

    /**
     * Returns null when the project or file is null, when no Jupyter editor is open for the file,
     * or when its editor is not an EditorImpl; only the first matching editor is used.
     */
    private fun getRealEditor(project: Project?, realVirtualFile: BackedNotebookVirtualFile?): EditorImpl? =
        if (project != null && realVirtualFile != null) {
            FileEditorManager
                .getInstance(project)
                .getEditors(realVirtualFile.file)
                .filterIsInstance<JupyterFileEditor>()
                .firstOrNull()
                ?.editor as? EditorImpl
        } else null
}
