/*
 * Runs every cell of the markdown section that contains the current cell, from the frontend, by
 * handing the work to a backend action. The update path and actionPerformed resolve the cell the
 * same way, through getEditorCell, which uses the cell-lines interval from the context or else a
 * single selected markdown interval. actionPerformed takes the first and last ordinals of the
 * section and wraps them in a CellInterval on top of the original data context. It then calls
 * RunMarkdownSectionEditorBackendAction directly with a new event built from that context.
 */
package com.intellij.jupyter.core.editor.markdown

import com.intellij.jupyter.core.core.impl.actions.jupyterActionUpdater
import com.intellij.jupyter.core.jupyter.connections.execution.notifier.JupyterCellRunUserNotifier
import com.intellij.jupyter.core.jupyter.editor.markdown.MarkdownEditorCellViewComponent
import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.jupyter.core.jupyter.helper.getSelectedIntervals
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
import com.intellij.util.getBestBalloonPosition

/**
 * Runs the markdown section of the current cell by invoking [RunMarkdownSectionEditorBackendAction]
 * with the section's cell interval passed in the data context.
 */
class RunMarkdownSectionEditorAction :
  DumbAwareAction(),
  JupyterEditorAction,
  ActionRemoteBehaviorSpecification.Frontend
{
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
  // The action is enabled and visible only when a cell resolves from the event, its gutter action
  // holds a value, and that value is not MarkdownEditorCellViewComponent.EMPTY_ACTION; otherwise
  // the provider yields false.
  private val actionUpdater = jupyterActionUpdater.derive { configuration ->
    configuration.addEnabledAndVisibleProvider { _, e ->
      val cell = getEditorCell(e)
      val gutterAction = cell?.gutterAction?.get()
      gutterAction != null && gutterAction != MarkdownEditorCellViewComponent.EMPTY_ACTION
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.getEditor() ?: return

    val editorCell = getEditorCell(e) ?: return
    // The action stops silently if the cell has no MarkdownEditorCell extension, or if the section
    // has no first or last element with an interval.
    val section = editorCell.getExtension(MarkdownEditorCell::class)?.section ?: return
    val firstMarkdownCellOrdinal = (section.first?.interval ?: return).ordinal
    val lastMarkdownCellOrdinal = (section.last?.interval ?: return).ordinal
    // Probes each ordinal in the inclusive range, for example 3..5 checks 3, 4 and 5, and drops
    // those safeGetCellByOrdinal cannot resolve; if none resolves, the action returns without
    // running anything.
    val codeCellIntervals = (firstMarkdownCellOrdinal..lastMarkdownCellOrdinal).asSequence()
      .mapNotNull { ordinal -> editor.safeGetCellByOrdinal(ordinal) }
      .toList()
      .takeIf { it.isNotEmpty() } ?: return

    val cellLineMarkerRenderer = JupyterCellRunUserNotifier.get(editor)
    // When the editor has a notifier, it stores the balloon position computed from the current
    // data context, before the backend run starts.
    cellLineMarkerRenderer?.lastCellRunClickPoint = getBestBalloonPosition(e.dataContext)

    // CELL_INTERVAL_DATA_KEY is layered over e.dataContext, so the backend action reads the
    // section range from it while every other key still resolves through the original context.
    val context =
      SimpleDataContext.getSimpleContext(
        CELL_INTERVAL_DATA_KEY,
        CellInterval(firstMarkdownCellOrdinal, lastMarkdownCellOrdinal),
        e.dataContext
      )
    // A synthetic event with place "in-action", no presentation, no input event and
    // ActionUiKind.NONE.
    val backendCellsRunEvent = AnActionEvent.createEvent(
      context,
      null,
      "in-action",
      ActionUiKind.NONE,
      null,
    )
    // The backend action is looked up by its class's simple name used as the action ID, and it is
    // invoked directly rather than through the action system's dispatch.
    ActionManager.getInstance().getAction(RunMarkdownSectionEditorBackendAction::class.java.simpleName).actionPerformed(backendCellsRunEvent)
  }

  override fun update(e: AnActionEvent) {
    actionUpdater.update(this, e)
  }

  private fun getEditorCell(e: AnActionEvent): EditorCell? {
    // An explicit cell-lines interval in the context wins; the selection is consulted only when
    // that key is absent.
    val markdownInterval = e.getData(NotebookDataContext.NOTEBOOK_CELL_LINES_INTERVAL) ?: e.getMarkdownIntervalIfAny() ?: return null
    return e.getEditor()?.let { editor -> NotebookCellInlayManager.get(editor)?.getCell(markdownInterval) }
  }

  // Yields an interval only when exactly one interval is selected and it is markdown; two selected
  // intervals, or one code interval, give null.
  private fun AnActionEvent.getMarkdownIntervalIfAny(): NotebookCellLines.Interval? =
    dataContext.getSelectedIntervals()?.singleOrNull()?.takeIf {
      it.type == NotebookCellLines.CellType.MARKDOWN
    }
}
