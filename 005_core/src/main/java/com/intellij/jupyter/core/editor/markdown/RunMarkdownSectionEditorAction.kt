/*
 * Runs all cells in the markdown section of a markdown cell as one batch. Both the update check
 * and actionPerformed find the cell through getEditorCell. It prefers the data context's cell
 * interval and otherwise falls back to a selection of exactly one markdown interval. The action is
 * enabled only when that cell's gutter action is set and is not the empty placeholder. Execution
 * turns the section's first-to-last ordinals into interval pointers and passes them to
 * JupyterRunner with the backing notebook file.
 */
package com.intellij.jupyter.core.editor.markdown

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.getJupyterActionUpdater
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterRunner
import com.intellij.jupyter.core.jupyter.connections.execution.notifier.JupyterCellRunUserNotifier
import com.intellij.jupyter.core.jupyter.editor.markdown.MarkdownEditorCellViewComponent
import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.jupyter.core.jupyter.helper.getSelectedIntervals
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.safeGetCellByOrdinal
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.util.getBestBalloonPosition

class RunMarkdownSectionEditorAction : DumbAwareAction(), JupyterEditorAction {

  private val actionUpdater: JupyterActonUpdater = getJupyterActionUpdater().derive {
    addEnabledAndVisibleProvider { _, e ->
      val editorCell = getEditorCell(e) ?: return@addEnabledAndVisibleProvider false
      // The gutter action is held in a reference whose get() may yield null, so a missing cell, a
      // null reference or the placeholder action all disable the action.
      val gutterAction = editorCell.gutterAction?.get()
      gutterAction != null && gutterAction != MarkdownEditorCellViewComponent.EMPTY_ACTION
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    // Repeats the enablement rule, so the run is skipped under the same conditions that hide the
    // action.
    if (!actionUpdater.isEnabled(this, e)) return

    val project = e.project ?: return
    val editor = e.getEditor() ?: return

    val pointerFactory = NotebookIntervalPointerFactory.get(editor)

    val backedNotebookVirtualFile = BackedNotebookVirtualFile.takeIfBacked(editor.virtualFile) ?: return
    val editorCell = getEditorCell(e) ?: return

    val cellExtension = editorCell.getExtension(MarkdownEditorCell::class) ?: return
    val section = cellExtension.section ?: return

    // Builds an inclusive ordinal range, so a section spanning cells 3 to 5 yields 3..5, which is
    // three cells. A missing first or last interval aborts the run.
    val makdownCodeIntervals = (section.first?.interval?.ordinal ?: return)..(section.last?.interval?.ordinal ?: return)
    // Ordinals that no longer resolve to a cell are dropped instead of failing the run.
    val markdownCodeCells = makdownCodeIntervals.asSequence()
      .mapNotNull { safeGetCellByOrdinal(editor, it) }
      .toList()
    if (markdownCodeCells.isEmpty()) return
    val pointersOfIntervals = markdownCodeCells.map { pointerFactory.create(it) }

    // Records the click point so a later run notification can be positioned there; this step is
    // skipped when the editor has no notifier.
    JupyterCellRunUserNotifier.get(editor)?.let {
      it.setLastCellRunClickPoint(getBestBalloonPosition(e.dataContext))
    }

    JupyterRunner.runCells(project, pointersOfIntervals, editor, backedNotebookVirtualFile)
  }

  private fun getEditorCell(e: AnActionEvent): EditorCell? {
    val markdownInterval = e.getData(NotebookDataContext.NOTEBOOK_CELL_LINES_INTERVAL) ?: getMarkdownIntervalIfAny(e) ?: return null
    val editor = e.getEditor() ?: return null
    val manager = NotebookCellInlayManager.get(editor) ?: return null
    return manager.getCell(markdownInterval)
  }

  private fun getMarkdownIntervalIfAny(e: AnActionEvent): NotebookCellLines.Interval? {
    val intervals = e.dataContext.getSelectedIntervals() ?: return null
    // An empty or multi-cell selection yields null, and so does a single cell that is not
    // markdown.
    val interval = intervals.takeIf { it.size == 1 }?.firstOrNull() ?: return null
    return interval.takeIf { it.type == NotebookCellLines.CellType.MARKDOWN }
  }

  override fun update(e: AnActionEvent) {
    actionUpdater.update(this, e)
  }
}
