/*
 * Editor action that moves the selected notebook cells one position up or down. update disables it
 * when editing is barred, or when a lone selected cell sits at the edge it would move past.
 * actionPerformed shifts the primary selected region inside one undoable write command. It then
 * refreshes the views of the selected cells plus the one neighbouring cell that updateCellViews
 * picks. The Up and Down subclasses only fix the direction.
 */
package com.intellij.jupyter.core.core.impl.actions.move

import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.RequiresCellViewUpdate
import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.isEditingAllowed
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl

open class NotebookCellMoveAction(private val direction: ActionDestination) :
    NotebookCellLinesWithSelectionActionBase(), RequiresCellViewUpdate {

    override fun update(event: AnActionEvent) {
        super.update(event)
        if (!event.presentation.isEnabled) return
        // Modifying actions are disabled when editing is disallowed.
        if (isModifyingSourceCode() && !event.isEditingAllowed()) {
            event.presentation.isEnabled = false
            return
        }

        val dataContext = event.dataContext
        // Only editors with a cell selection model are checked here. Otherwise the enabled state
        // set by super.update stands.
        val editor = NotebookDataContext.getNotebookEditor(dataContext)?.takeIf { it.hasCellSelectionModelSupport }
        if (editor != null) {
            val cellLines = NotebookCellLines.get(editor)
            val cellSelection = editor.cellSelectionModel ?: return

            // A single selected cell can't move up from the top or down from the bottom.
            event.presentation.isEnabled =
                (cellSelection.selectedCells.size != 1) ||
                        !((cellSelection.selectedCells.first().ordinal <= 0 && direction == ActionDestination.UP) ||
                                (cellSelection.selectedCells.first().ordinal + 1 >= (editor.notebookOrNull?.cellsCount()
                                    ?: Integer.MAX_VALUE) && direction == ActionDestination.DOWN))
        }
    }

    override fun actionPerformed(
        event: AnActionEvent,
        editor: EditorImpl,
        cellLines: NotebookCellLines,
        cellSelection: NotebookCellSelectionModel
    ) {
        val project = event.project ?: return
        // The move and the view refresh share one named command, so they undo as a single step.
        WriteCommandAction.writeCommandAction(project).withName(templateText).run<RuntimeException> {
            val selectedRegion = cellSelection.primarySelectedRegion

            NotebookCellLinesActionUtil.shiftCells(editor, cellLines, selectedRegion, direction)

            updateCellViews(editor, cellSelection)
        }
    }

    /**
     * Collects the selected ordinals plus the neighbour just past the selection's opposite edge.
     * Selected 3 and 4 moving UP adds 5, and moving DOWN adds 2. With no selection nothing is
     * added.
     */
    private fun updateCellViews(editor: Editor, cellSelection: NotebookCellSelectionModel) {
        val selectedCellsOrdinals = cellSelection.selectedCells.map { it.ordinal }.toMutableList()
        val neighbourCell = when (direction) {
            ActionDestination.UP -> selectedCellsOrdinals.maxOrNull()?.let { it + 1 }
            ActionDestination.DOWN -> selectedCellsOrdinals.minOrNull()?.let { it - 1 }
        }
        neighbourCell?.let { selectedCellsOrdinals.add(it) }

        updateAffectedCells(editor, selectedCellsOrdinals)
    }
}
