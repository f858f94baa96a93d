/*
 * Runs, from the frontend, every cell of the markdown section that contains the current markdown
 * cell. The cell is taken from the event's cell-lines interval, or else from a single selected
 * markdown interval. update uses that cell to decide whether the action is shown. actionPerformed
 * takes the ordinals of the section's first and last cells and hands that range to the backend
 * action. The range travels in a data context layered over the event's own context.
 */
package com.intellij.jupyter.core.editor.markdown

import com.intellij.jupyter.core.core.impl.actions.jupyterActionUpdater
import com.intellij.jupyter.core.jupyter.editor.markdown.MarkdownEditorCellViewComponent
import com.intellij.jupyter.core.jupyter.helper.editor
import com.intellij.jupyter.core.jupyter.helper.getSelectedIntervals
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.safeGetCellByOrdinal
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareAction

class RunMarkdownSectionEditorAction : DumbAwareAction(), JupyterEditorAction, ActionRemoteBehaviorSpecification.Frontend {
  /**
   * The action is enabled and visible only when the resolved cell has a gutter action and it is
   * not the empty placeholder.
   */
  private val actionUpdater = jupyterActionUpdater.derive {
    addEnabledAndVisibleProvider { _, e ->
      val cell = e.getEditorCell()
      val gutterAction = cell?.gutterAction?.get()

      gutterAction != null && gutterAction != MarkdownEditorCellViewComponent.EMPTY_ACTION
    }
  }

  /**
   * update runs on a background thread, so the cell lookup in the provider does not run on the UI
   * thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.editor ?: return
    val section = e.getEditorCell()?.getExtension(MarkdownEditorCell::class)?.getSection() ?: return

    // If either end of the section has no interval, nothing runs.
    val start = section.first?.interval?.ordinal ?: return
    val end = section.last?.interval?.ordinal ?: return
    // For example, a section from ordinal 3 to 5 gives cells 3, 4 and 5, and any ordinal with no
    // cell is dropped.
    val markdownCells = (start..end).asSequence().mapNotNull { i -> editor.safeGetCellByOrdinal(i) }.toList()
    if (markdownCells.isEmpty()) {
      return
    }

    // The section is executed by the backend action, which receives the ordinal range through the data context
    val context = SimpleDataContext.getSimpleContext(CELL_INTERVAL_DATA_KEY, CellInterval(start, end), e.dataContext)
    // This synthetic event only carries the context; it has no presentation or input event.
    val event = AnActionEvent.createEvent(context, null, "in-action", ActionUiKind.NONE, null)
    // The backend action is looked up by its simple class name, so its registered id must equal
    // that name.
    ActionManager.getInstance().getAction(RunMarkdownSectionEditorBackendAction::class.java.simpleName).actionPerformed(event)
  }

  override fun update(e: AnActionEvent) {
    actionUpdater.update(this, e)
  }

  /**
   * An explicit cell-lines interval in the data context takes priority over the selection.
   */
  private fun AnActionEvent.getEditorCell(): EditorCell? {
    val markdownInterval = getData(NotebookDataContext.NOTEBOOK_CELL_LINES_INTERVAL)
                           ?: getMarkdownIntervalIfAny()
                           ?: return null
    return editor?.let { NotebookCellInlayManager.get(it) }?.getCell(markdownInterval)
  }

  /**
   * Yields null unless exactly one interval is selected and it is markdown; two selected cells
   * give null.
   */
  private fun AnActionEvent.getMarkdownIntervalIfAny(): NotebookCellLines.Interval? = dataContext.getSelectedIntervals()
    ?.takeIf { it.size == 1 }
    ?.firstOrNull()?.takeIf { it.type == CellType.MARKDOWN }
}
