/*
 * Runs notebook cells for the editor's run actions. Each action reads the Jupyter editor, project
 * and notebook file from the data context and builds a list of cell interval pointers. It then
 * passes that list to the execution manager for that project and file inside launchBackground. The
 * run-all variants cut the full pointer list at the selected cell's ordinal, which they get from a
 * shared helper.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.api.actions.NotebookEditorRunActionsHandler
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.EditorKind

class JupyterEditorRunActionsHandler : NotebookEditorRunActionsHandler {
  override fun runCell(dataContext: DataContext) {
    val editor = dataContext.getJupyterEditor() ?: return
    // Diff editors are ignored, so no cells run from them.
    if (editor.editorKind == EditorKind.DIFF) return

    val project = editor.project ?: return
    val backedNotebookVirtualFile = dataContext.getNotebookFile() ?: return

    // Without a selection, fall back to the cell under the mouse
    val selectedIntervals = JupyterHelper.getSelectedIntervals(editor) ?: listOfNotNull(JupyterHelper.getHoveredInterval(editor))
    if (selectedIntervals.isEmpty()) return

    // Each interval is wrapped in a pointer from the editor's factory, the same form
    // getAllIntervalPointers returns for the other actions.
    val intervals = selectedIntervals.map { NotebookIntervalPointerFactory.get(editor).create(it) }

    // runCells is called inside launchBackground, not directly in this method.
    launchBackground {
      JupyterExecutionManager.getInstance(project, backedNotebookVirtualFile).runCells(intervals)
    }
  }

  override fun runAll(dataContext: DataContext) {
    val editor = dataContext.getJupyterEditor() ?: return
    val (project, _, backedNotebookVirtualFile) = getJupyterExecutionData(dataContext) ?: return
    val allCellIntervalPointers = editor.getAllIntervalPointers()
    launchBackground {
      JupyterExecutionManager.getInstance(project, backedNotebookVirtualFile).runCells(allCellIntervalPointers)
    }
  }

  override fun runAllAbove(dataContext: DataContext) {
    val editor = dataContext.getJupyterEditor() ?: return
    val (project, selectedCellIndex, backedNotebookVirtualFile) = getJupyterExecutionData(dataContext) ?: return
    // Without a selected cell there is no cut-off, so nothing runs.
    if (selectedCellIndex == null) return
    // With selected ordinal 3, take(3) runs cells 0, 1 and 2 and leaves out the selected cell
    // itself.
    val allCellIntervalPointers = editor.getAllIntervalPointers().take(selectedCellIndex)
    launchBackground {
      JupyterExecutionManager.getInstance(project, backedNotebookVirtualFile).runCells(allCellIntervalPointers)
    }
  }

  override fun runAllBelow(dataContext: DataContext) {
    val editor = dataContext.getJupyterEditor() ?: return
    val (project, selectedCellIndex, backedNotebookVirtualFile) = getJupyterExecutionData(dataContext) ?: return
    // With ordinal 3, drop(3) runs cell 3 onward, including the selected cell. With no selection,
    // drop(0) runs every cell.
    val allCellIntervalPointers = editor.getAllIntervalPointers().drop(selectedCellIndex ?: 0)
    launchBackground {
      JupyterExecutionManager.getInstance(project, backedNotebookVirtualFile).runCells(allCellIntervalPointers)
    }
  }

  private fun getJupyterExecutionData(dataContext: DataContext): JupyterExecutionData? {
    val backedNotebookVirtualFile = dataContext.getNotebookFile() ?: return null
    // The ordinal stays null when nothing is selected. Callers read that as no cut-off
    // (runAllBelow) or no run (runAllAbove).
    val selectedCellIndex = NotebookDataContext.getSelectedCellInterval(dataContext)?.ordinal
    val project = dataContext.getEditor()?.project ?: return null
    // The debugger check happens only when a cell is selected. If it returns true, the helper
    // returns null and the calling action does nothing.
    if (selectedCellIndex != null && JupyterDebugger.showWarningIfUnderDebugger(project, backedNotebookVirtualFile)) return null
    return JupyterExecutionData(project, selectedCellIndex, backedNotebookVirtualFile)
  }
}
