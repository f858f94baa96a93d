/*
 * Converts the selected notebook cells to raw cells inside one named write command. The command
 * name is built from the raw cell type. The action is offered only when the selection is not
 * already entirely raw.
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

    /**
     * The base updater is extended, so its enable rules still apply and are combined with the
     * checks added here.
     */
    override fun createActionUpdater(): JupyterActonUpdater {
        return super.createActionUpdater().derive {
            addEnabledAndVisibleProvider { _, e ->
                val cellTypes = e.dataContext.getSelectedJupyterCells()?.map { it.cellTypeProvider.jupyterCellType }?.distinct()
                // The action stays enabled only if the base already enabled it and some cells are
                // selected. The selection must also not be all raw. For example, code plus
                // markdown gives two types, so singleOrNull is null, which is not RAW, and the
                // action is enabled. A selection of only raw cells gives RAW, so the action is
                // hidden.
                e.presentation.isEnabledAndVisible && cellTypes != null && cellTypes.singleOrNull() != JupyterCellType.RAW
            }

            addVisualCustomizer { _, e ->
                if (e.place == ActionPlaces.POPUP) {
                    // Only in popup menus is the text replaced with the raw cell type name; other
                    // places keep the action's usual text.
                    e.presentation.text = JupyterBundle.message("jupyter.cell.type.raw")
                }
            }
        }
    }

    override fun actionPerformed(event: AnActionEvent) {
        val editor = event.dataContext.getJupyterEditor() ?: return
        val project = event.project ?: return

        // The write command makes the conversion a single named undoable step and allows the
        // document change.
        WriteCommandAction.writeCommandAction(project)
            .withName(JupyterBundle.message("convert.cell.command.name", NotebookConvertCellAction.makeName(JupyterCellType.RAW)))
            .run<Throwable> {
                val cellLines = NotebookCellLines.get(editor)
                // If the editor has no cell selection model, the command still runs but converts
                // nothing.
                val cellSelectionModel = editor.getCellSelectionModel() ?: return@run

                NotebookCellConverter.convertCells(editor, cellLines, cellSelectionModel, JupyterLangData.rawData)
            }
    }
}
