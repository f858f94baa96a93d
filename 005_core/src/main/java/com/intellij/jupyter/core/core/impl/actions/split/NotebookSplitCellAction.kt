/*
 * Splits the notebook cell under the caret in two at the caret offset. On top of the inherited
 * checks, the action is enabled only when command-mode actions are not, and it is hidden for cell
 * types the companion marks unsupported. Execution first drops rapid repeats on macOS, then does
 * the split inside one write command named after the action text.
 */
package com.intellij.jupyter.core.core.impl.actions.split

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionBase
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.jupyter.core.jupyter.helper.selectedJupyterCell
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.SystemInfo
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class NotebookSplitCellAction private constructor() : NotebookCellLinesActionBase() {
  override fun createActionUpdater(): JupyterActonUpdater =
    super.createActionUpdater().derive {
      addEnabledProvider { _, e -> !JupyterCommandModeActionsHelper.isCommandModeActionEnabled(e.dataContext) }
      addEnabledAndVisibleProvider { _, it ->
        val jupyterCellType = it.dataContext.selectedJupyterCell?.cellType
        // With no selected cell the type is null and the action stays available.
        jupyterCellType == null || !NotebookSplitCellAction.isUnsupported(jupyterCellType)
      }
    }

  override fun actionPerformed(event: AnActionEvent, editor: EditorImpl, cellLines: NotebookCellLines) {
    if (SystemInfo.isMac) {
      val now = System.currentTimeMillis()
      if (now - lastTimeActionPerformed < 200) {
        // ignore repeated invocations within 200 ms on macOS
        return
      }

      lastTimeActionPerformed = now
    }

    val project = event.project ?: return
    WriteCommandAction.writeCommandAction(project).withName(templateText).run<Throwable> {
      // The cell is the first interval the iterator yields for the caret's logical line; the split
      // point is the caret's document offset.
      val cell = cellLines.intervalsIterator(editor.caretModel.logicalPosition.line).next()
      val helper = NotebookCellLinesEditHelper.getOrNull(editor)
      NotebookCellLinesActionUtil.trySplitCellAtOffset(editor, cell, editor.caretModel.offset, cellLines, helper)
    }
  }

  companion object {
    private fun isUnsupported(cellType: JupyterCellType) = when (cellType) {
      JupyterCellType.DATA_INPUT,
      JupyterCellType.DATA_WRANGLER,
      JupyterCellType.SQL,
      JupyterCellType.VISUALIZATION,
      -> true
      else -> false
    }

    /**
     * Kept in the companion, so all instances share it, and it is updated only when a press is
     * accepted: presses at 1000, 1150 and 1300 ms run, skip and run, because 1300 minus 1000 is
     * 300.
     */
    private var lastTimeActionPerformed: Long = 0
  }
}
