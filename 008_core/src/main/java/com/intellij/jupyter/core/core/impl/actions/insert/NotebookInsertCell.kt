/*
 * Inserts a new notebook cell of a fixed type next to an anchor cell inside one named write
 * command, then switches the editor to edit mode and selects and scrolls to the new cell. update
 * enables the action only when the editor supports cell selection and the edit helper can build
 * text for the type and header. actionPerformed repeats those checks, takes the anchor from
 * getInterval, works out the insert position from direction, and inserts through
 * NotebookCellLinesDocumentUtils. Subclasses fix direction and type and may override getInterval.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.featureStatistics.FeatureUsageTracker
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils
import com.intellij.jupyter.core.core.impl.actions.RequiresCellViewUpdate
import com.intellij.jupyter.core.editor.markdown.MarkdownEditorCell
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.markdownRendered
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLines.CellType
import com.intellij.notebooks.visualization.NotebookCellLines.Interval
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.project.DumbAwareAction

/**
 * initialCellContent is used only when actually inserting; customHeader is passed to makeCell both
 * in update and in actionPerformed.
 */
open class NotebookInsertCell(
  protected val direction: ActionDestination,
  protected val cellType: CellType,
  protected val customHeader: String? = null,
  private val initialCellContent: String = "",
) : DumbAwareAction(), JupyterEditorAction, RequiresCellViewUpdate, ActionRemoteBehaviorSpecification.Frontend {

  /**
   * update runs on a background thread, so it must do only read-side checks like the makeCell
   * probe.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * Probes makeCell with empty content rather than initialCellContent, because only whether it
   * returns non-null decides enablement.
   */
  override fun update(event: AnActionEvent) {
    event.presentation.isEnabled = NotebookDataContext.getNotebookEditor(event.dataContext)
      ?.takeIf { it.hasCellSelectionModelSupport }
      ?.let { NotebookCellLinesEditHelper[it] }
      ?.makeCell("", cellType, customHeader) != null
  }

  override fun actionPerformed(event: AnActionEvent) {
    val editor = NotebookDataContext.getNotebookEditor(event.dataContext)?.takeIf { it.hasCellSelectionModelSupport } ?: return
    val cellLines = NotebookCellLines.get(editor)
    val cellSelectionModel = editor.cellSelectionModel ?: return

    // The anchor interval comes from the overridable getInterval; if it is null, nothing is
    // inserted.
    val hoveredInterval = getInterval(event) ?: return

    val editHelper = NotebookCellLinesEditHelper[editor] ?: return
    // A null result means the helper cannot build a cell of this type or header, so the document
    // is left untouched.
    val cellText = editHelper.makeCell(initialCellContent, cellType, customHeader) ?: return

    // The anchor ordinal is captured before the document changes, and every target position below
    // is derived from it.
    val loc = hoveredInterval.ordinal
    val project = event.project ?: return
    // Wraps the insertion and the selection changes in one write command named after the action
    // text.
    WriteCommandAction.writeCommandAction(project).withName(templateText).run<Throwable> {
      val inlayManager = NotebookCellInlayManager.get(editor)
      val editorCell = inlayManager?.getCell(loc)

      // Example: with anchor ordinal 3, UP yields 3, so the new cell takes index 3 and the anchor
      // moves to 4. DOWN yields 4, or 7 if cell 3 is a markdown header whose section's last cell
      // has ordinal 6.
      val targetInterval = when (direction) {
        ActionDestination.UP -> loc
        ActionDestination.DOWN -> {
          // below a markdown section header, the new cell goes after the whole section
          val lastCell = editorCell?.getExtension(MarkdownEditorCell::class)?.section?.last ?: editorCell
          (lastCell?.interval?.ordinal ?: loc) + 1
        }
      }

      val document = editor.document
      val cells = with(NotebookCellLinesDocumentUtils) {
        document.insertCells(cellLines, cellText, targetInterval)
      }
      // Only the first inserted interval is used; if none came back, mode, selection and scroll
      // position stay unchanged.
      val selectedInterval = cells.firstOrNull()
      if (selectedInterval != null) {
        editor.setMode(NotebookEditorMode.EDIT)
        NotebookCellInlayManager.get(editor)?.getCell(selectedInterval.ordinal)?.let {
          it.markdownRendered = false
        }
        // Selecting the single new cell replaces any previous multi-cell selection before the
        // editor scrolls to its first line.
        cellSelectionModel.selectSingleCell(selectedInterval)
        NotebookCellLinesEditorUtils.scrollTo(editor, selectedInterval.lines.first, ScrollType.MAKE_VISIBLE)
      }
    }
    // Runs after the write command finishes. An insert anchored at ordinal 0 refreshes the views
    // of cells 0 and 1, whatever the direction.
    if (loc == 0) updateAffectedCells(editor, listOf(0, 1))

    FeatureUsageTracker.getInstance().triggerFeatureUsed("jupyter.add.cell")
  }

  /**
   * The default anchor is the selected cell, and a null result stops actionPerformed early.
   */
  protected open fun getInterval(event: AnActionEvent): Interval? {
    return NotebookDataContext.getSelectedCellInterval(event.dataContext)
  }

}
