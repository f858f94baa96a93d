/*
 * Runs notebook cells in response to run commands: the selected or hovered cells, all cells, the
 * cells above the hovered cell, or the hovered cell and everything below it. Each method resolves
 * the editor and the notebook from the data context and returns silently if either is missing. It
 * then turns cell intervals into pointers and hands them to JupyterRunner.runCells. Every method
 * except runAllBelow first stores the best balloon position on the cell-run notifier.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.featureStatistics.FeatureUsageTracker
import com.intellij.jupyter.core.core.api.actions.NotebookEditorRunActionsHandler
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterRunner
import com.intellij.jupyter.core.jupyter.connections.execution.notifier.JupyterCellRunUserNotifier
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getJupyterNotebookFile
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.EditorKind
import com.intellij.util.getBestBalloonPosition
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterEditorRunActionsHandler : NotebookEditorRunActionsHandler {
  override fun runCell(dataContext: DataContext) {
    val editor = getJupyterEditor(dataContext) ?: return
    // Cells are never run from a diff editor.
    if (editor.editorKind == EditorKind.DIFF) return

    val project = editor.project ?: return
    val jupyterFile = getJupyterNotebookFile(dataContext) ?: return
    // An explicit selection wins; if there is none, the hovered interval is used, and an empty
    // result ends the call without running anything.
    val selectedIntervals = (JupyterHelper.getSelectedIntervals(editor) ?: listOfNotNull(JupyterHelper.getHoveredInterval(editor))).ifEmpty {
      return
    }
    // The runner receives pointers rather than raw intervals; a pointer's get() may later return
    // null, which the markdown check below handles.
    val intervalPointers = selectedIntervals.map { NotebookIntervalPointerFactory.get(editor).create(it) }
    // Stored before running so that run notifications can be placed near the click.
    JupyterCellRunUserNotifier.get(editor)?.lastCellRunClickPoint = dataContext.getBestBalloonPosition()
    JupyterRunner.runCells(project, intervalPointers, editor, jupyterFile)

    // Record markdown preview usage when any of the run cells is a markdown cell
    val jupyterNotebook = jupyterFile.notebookOrNull
    // Checked after the run has been started; a pointer that no longer resolves counts as
    // non-markdown.
    if (intervalPointers.any { interval ->
        val ordinal = interval.get()?.ordinal ?: return@any false
        jupyterNotebook?.getCellOrNull(ordinal)?.cellType == JupyterCellType.MARKDOWN
      }) {
      FeatureUsageTracker.getInstance().triggerFeatureUsed("jupyter.preview.markdown.cell")
    }
  }

  override fun runAll(dataContext: DataContext) {
    val editor = getJupyterEditor(dataContext) ?: return
    val additionalData = getJupyterExecutionData(dataContext) ?: return
    val (project, _, jupyterFile) = additionalData
    val intervalPointers = editor.getAllIntervalPointers()

    JupyterCellRunUserNotifier.get(editor)?.lastCellRunClickPoint = dataContext.getBestBalloonPosition()
    JupyterRunner.runCells(project, intervalPointers, editor, jupyterFile)
  }

  override fun runAllAbove(dataContext: DataContext) {
    val editor = getJupyterEditor(dataContext) ?: return
    val additionalData = getJupyterExecutionData(dataContext) ?: return
    val (project, hoveredCellIndex, jupyterFile) = additionalData

    // Without a hovered cell there is no boundary, so nothing runs.
    if (hoveredCellIndex == null) return
    // take(n) keeps ordinals below n: with the hovered cell at 3, cells 0, 1 and 2 run and the
    // hovered cell itself does not.
    val intervalPointers = editor.getAllIntervalPointers().take(hoveredCellIndex)

    JupyterCellRunUserNotifier.get(editor)?.lastCellRunClickPoint = dataContext.getBestBalloonPosition()
    JupyterRunner.runCells(project, intervalPointers, editor, jupyterFile)
  }

  override fun runAllBelow(dataContext: DataContext) {
    val editor = getJupyterEditor(dataContext) ?: return
    val additionalData = getJupyterExecutionData(dataContext) ?: return
    val (project, hoveredCellOrdinal, jupyterFile) = additionalData

    // drop includes the hovered cell: with ordinal 3 in a five-cell notebook, cells 3 and 4 run;
    // with no hovered cell the whole notebook runs.
    val intervalPointers = editor.getAllIntervalPointers().drop(hoveredCellOrdinal ?: 0)
    JupyterRunner.runCells(project, intervalPointers, editor, jupyterFile)
  }
}
