/*
 * Turns notebook run requests into lists of cell interval pointers and hands each list to a
 * background closure to execute. Each entry point resolves the editor, project and notebook file
 * from the data context, then picks the cells: the selection or hovered cell, all cells, the cells
 * before the selected one, or the cells from it onward. All but run-all-below record the click
 * position on the editor's run notifier before launching. getJupyterExecutionData bundles project,
 * selected cell index and file. It returns null when a cell is selected and the debugger check
 * reports true, and every caller then stops.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.api.actions.NotebookEditorRunActionsHandler
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.connections.execution.notifier.JupyterCellRunUserNotifier
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.context.NotebookDataContext.selectedCellInterval
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.EditorKind
import com.intellij.util.getBestBalloonPosition

internal class JupyterEditorRunActionsHandler : NotebookEditorRunActionsHandler {
  override fun runCell(dataContext: DataContext) {
    val editor = dataContext.getJupyterEditor() ?: return
    // Runs are never started from a diff editor.
    if (editor.editorKind == EditorKind.DIFF) return

    val project = editor.project ?: return
    val jupyterVirtualFile = dataContext.getNotebookFile() ?: return

    val selectedCellIntervals = JupyterHelper.getSelectedIntervals(editor)
    // A non-null selection wins even when empty, in which case nothing runs. Only a null selection
    // falls back to the hovered cell, and listOfNotNull turns a missing hover into an empty list
    // so the method returns.
    val intervalsToRun = selectedCellIntervals ?: listOfNotNull(JupyterHelper.getHoveredInterval(editor))
    if (intervalsToRun.isEmpty()) return

    // Each interval is turned into a pointer from the editor's factory before the work is handed
    // to the background closure.
    val intervalPointers = intervalsToRun.map {
      NotebookIntervalPointerFactory.get(editor).create(it)
    }

    val notifier = JupyterCellRunUserNotifier.get(editor)
    // The notifier may be null, and then no click position is stored.
    notifier?.lastCellRunClickPoint = getBestBalloonPosition(dataContext)

    launchBackground(JupyterEditorRunActionsHandlerRunCellClosure(project, jupyterVirtualFile, intervalPointers))
  }

  override fun runAll(dataContext: DataContext) {
    val editor = dataContext.getJupyterEditor() ?: return
    // Here a null result also ends the action when a cell is selected and the debugger check
    // returns true, even though all cells would run.
    val executionData = dataContext.getJupyterExecutionData() ?: return

    val project = executionData.project
    val jupyterVirtualFile = executionData.notebookVirtualFile

    val cellPointers = getAllIntervalPointers(editor)

    val notifier = JupyterCellRunUserNotifier.get(editor)
    notifier?.lastCellRunClickPoint = getBestBalloonPosition(dataContext)

    launchBackground(JupyterEditorRunActionsHandlerRunAllClosure(project, jupyterVirtualFile, cellPointers))
  }

  override fun runAllAbove(dataContext: DataContext) {
    val editor = dataContext.getJupyterEditor() ?: return
    val (project, cellIndex, jupyterVirtualFile) = dataContext.getJupyterExecutionData() ?: return
    if (cellIndex == null) return

    // take excludes the selected cell: with selected ordinal 3, cells 0, 1 and 2 run. Ordinal 0
    // yields an empty list that is still launched.
    val cellPointers = getAllIntervalPointers(editor).take(cellIndex)

    val notifier = JupyterCellRunUserNotifier.get(editor)
    notifier?.lastCellRunClickPoint = getBestBalloonPosition(dataContext)

    launchBackground(JupyterEditorRunActionsHandlerRunAllAboveClosure(project, jupyterVirtualFile, cellPointers))
  }

  override fun runAllBelow(dataContext: DataContext) {
    val editor = dataContext.getJupyterEditor() ?: return
    val (project, cellIndex, jupyterVirtualFile) = dataContext.getJupyterExecutionData() ?: return

    // drop keeps the selected cell: with ordinal 3, cells from 3 to the end run, and with no
    // selection every cell runs. This path sets no click position on the notifier.
    val cellPointers = getAllIntervalPointers(editor).drop(
      cellIndex ?: 0
    )

    launchBackground(JupyterEditorRunActionsHandlerRunAllBelowClosure(project, jupyterVirtualFile, cellPointers))
  }

  private fun DataContext.getJupyterExecutionData(): JupyterExecutionData? {
    val jupyterVirtualFile = getNotebookFile() ?: return null
    // Null when no cell interval is selected in the context.
    val cellIndex = selectedCellInterval?.ordinal
    val project = getEditor()?.project ?: return null

    // The debugger check only applies when a cell is selected.
    if (cellIndex != null && JupyterDebugger.showWarningIfUnderDebugger(project, jupyterVirtualFile)) return null

    return JupyterExecutionData(project, cellIndex, jupyterVirtualFile)
  }
}
