/*
 * Hyperlink target that moves the caret to a line inside a notebook cell named in an error
 * traceback. It knows the cell only by execution count. It resolves the cell index first through
 * the execution history and then, failing that, by matching execution count and cell length. It
 * then focuses the editor in edit mode and centres the caret on the line.
 */
package com.intellij.jupyter.py.editor.outputs.error

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.jupyter.core.editor.JupyterExecutionHistoryProvider
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookBase
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFocusManager

internal class JupyterCellHyperlinkInfo(private val executionCount: Int, private val cellLine: Int, filter: PythonLinkFilter)
  : HyperlinkInfo {

  private val editor: EditorImpl = filter.editor
  private val notebook: JupyterNotebookBase = filter.notebook
  /**
   * Captured once at construction, so later navigation reads the interval list of this editor.
   */
  private val cellLines: NotebookCellLines = NotebookCellLines.get(editor)

  override fun navigate(project: Project) {
    // History lookup wins; the guess is used only if history has no id, and navigation silently
    // stops if both fail.
    val index = getCurrentSessionIndex() ?: suggestCellIndex() ?: return

    val cellLines = cellLines.intervals[index]
    val line = cellLines.firstContentLine + cellLine - 1
    val offset = editor.document.getLineStartOffset(line)

    IdeFocusManager.getInstance(project).requestFocus(editor.component, true)
    // The mode is switched to edit before moving the caret, so the caret lands inside the cell
    // text.
    editor.setMode(NotebookEditorMode.EDIT)
    editor.caretModel.moveToOffset(offset)
    editor.scrollingModel.scrollToCaret(ScrollType.CENTER)

    JupyterFeaturesCollector.onLinkToCellInError()
  }

  // TODO: if source of navigation is different editors -> go to different cells
  private fun getCurrentSessionIndex(): Int? {
    val executionHistoryManager = JupyterExecutionHistoryProvider.getOrInstall(editor)
    val cellId = executionHistoryManager.getIdForExecutionCount(executionCount)
                 ?: return null
    // Null if the recorded id no longer matches any current cell.
    return notebook.computeCells().find { it.id == cellId }?.index
  }

  private fun suggestCellIndex(): Int? {
    return notebook.computeCells()
      .filter { it.executionCount == executionCount }
      .filter {
        val index = it.index ?: return@filter false
        val cellSize = with(cellLines.intervals[index]) { lines.last - lines.first }
        cellLine <= cellSize
      }
      .firstOrNull()?.index
  }

}
