/*
 * Splits the notebook cell under the caret into two at the caret offset, as one undoable write
 * command named after the action's text. The updater disables the action in command mode and hides
 * it for SQL, visualization, data input and data wrangler cells. On macOS, a timestamp shared by
 * all instances drops a second run that comes within 200 ms of the last accepted one.
 */
package com.intellij.jupyter.core.core.impl.actions.split

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionBase
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.jupyter.core.jupyter.helper.getSelectedJupyterCell
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.SystemInfo
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class NotebookSplitCellAction private constructor() : NotebookCellLinesActionBase() {
  override fun createActionUpdater() = super.createActionUpdater().derive {
    addEnabledProvider { _, e -> !JupyterCommandModeActionsHelper.isCommandModeActionEnabled(e.dataContext) }
    addEnabledAndVisibleProvider { _, e ->
      val selectedCell = e.dataContext.getSelectedJupyterCell()
      // With no selected cell the action stays enabled and visible; otherwise the cell type
      // decides.
      val cellType = selectedCell?.cellType ?: return@addEnabledAndVisibleProvider true
      !isUnsupported(cellType)
    }
  }

  override fun actionPerformed(event: AnActionEvent, editor: EditorImpl, cellLines: NotebookCellLines) {
    if (SystemInfo.isMac) {
      val eventTime = System.currentTimeMillis()
      //Prevent double execution of shortcut
      if (eventTime - lastTimeActionPerformed < 200) return
      lastTimeActionPerformed = eventTime
    }

    val project = event.project ?: return
    WriteCommandAction.writeCommandAction(project).withName(templateText).run<Nothing> {
      // The iterator starts at the caret's logical line, and its first interval is taken as the
      // cell to split; the edit helper passed along may be null.
      val interval = cellLines.intervalsIterator(editor.caretModel.logicalPosition.line).next()
      NotebookCellLinesActionUtil.trySplitCellAtOffset(editor, interval, editor.caretModel.offset, cellLines,
                                                       NotebookCellLinesEditHelper.getOrNull(editor)
      )
    }
  }

  companion object {

    private fun isUnsupported(type: JupyterCellType) = when (type) {
      JupyterCellType.CODE, JupyterCellType.CODE_OR_MAGIC, JupyterCellType.MAGIC,
      JupyterCellType.UNDEFINED, JupyterCellType.MARKDOWN, JupyterCellType.HEADING,
      JupyterCellType.RAW, JupyterCellType.HTML,
      JupyterCellType.TEXT_FIELD,
      JupyterCellType.NUMBER_FIELD,
      JupyterCellType.CHECKBOX,
      JupyterCellType.DROPDOWN -> false
      JupyterCellType.SQL,
      JupyterCellType.VISUALIZATION,
      JupyterCellType.DATA_INPUT,
      JupyterCellType.DATA_WRANGLER -> true
      else -> false
    }

    private var lastTimeActionPerformed: Long = 0
  }
}
