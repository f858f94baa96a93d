/*
 * Splits the notebook cell under the caret into two at the caret offset, inside one undoable write
 * command named after the action's text. The action is enabled only when command-mode actions are
 * not enabled. It is hidden when the selected cell's type provider says splitting is unsupported,
 * and stays visible when there is no selected cell or provider. On macOS, a file-level timestamp
 * drops quick repeat invocations.
 */
package com.intellij.jupyter.core.core.impl.actions.split

import com.intellij.jupyter.core.core.cellTypeProvider
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionBase
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.jupyter.core.jupyter.helper.getSelectedJupyterCell
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.SystemInfo

/**
 * Shared by every instance in the process and written only on macOS; it holds the epoch
 * milliseconds of the last accepted invocation.
 */
private var lastTimeActionPerformed: Long = 0L

class NotebookSplitCellAction private constructor() : NotebookCellLinesActionBase() {
  override fun createActionUpdater(): JupyterActonUpdater = super.createActionUpdater().derive {
    addEnabledProvider { _, event ->
      !JupyterCommandModeActionsHelper.isCommandModeActionEnabled(event.dataContext)
    }
    addEnabledAndVisibleProvider { _, event ->
      val dataContext = event.dataContext
      val jupyterCell = dataContext.getSelectedJupyterCell()
      jupyterCell?.cellTypeProvider?.isSplitActionSupported ?: true
    }
  }

  override fun actionPerformed(event: AnActionEvent, editor: EditorImpl, cellLines: NotebookCellLines) {
    // On macOS, ignore repeated invocations within 200 ms
    if (SystemInfo.isMac) {
      val currentTime = System.currentTimeMillis()
      // For example, a call at 1150 after one accepted at 1000 gives 150, which is under 200, so
      // it is dropped. The timestamp is left unchanged, so the window counts from the last
      // accepted call.
      if (currentTime - lastTimeActionPerformed < 200) {
        return
      }
      lastTimeActionPerformed = currentTime
    }
    val project = event.project ?: return
    WriteCommandAction
      .writeCommandAction(project)
      .withName(templateText)
      .run<RuntimeException> {
        // The first interval yielded from the caret's logical line is taken as the cell to split.
        val currentInterval = cellLines.intervalsIterator(editor.caretModel.logicalPosition.line).next()
        val helper = NotebookCellLinesEditHelper.get(editor)
        NotebookCellLinesActionUtil.trySplitCellAtOffset(editor, currentInterval, editor.caretModel.offset, cellLines, helper)
      }
  }
}
