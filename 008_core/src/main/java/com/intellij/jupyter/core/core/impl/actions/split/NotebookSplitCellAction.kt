/*
 * Splits the notebook cell under the caret at the caret offset. The split runs inside one undoable
 * write command named after the action's template text. update disables the action in command mode
 * or when no notebook editor is present. The inherited base supplies the editor and cell lines. On
 * macOS, calls that come within 200 ms of the last accepted one are ignored, using a timestamp
 * shared by all instances.
 */
package com.intellij.jupyter.core.core.impl.actions.split

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionBase
import com.intellij.jupyter.core.core.impl.actions.trySplitCellAtOffset
import com.intellij.jupyter.core.jupyter.helper.isCommandModeActionActive
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext.notebookEditor
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.SystemInfo

class NotebookSplitCellAction private constructor() : NotebookCellLinesActionBase() {
  override fun update(event: AnActionEvent) {
    event.presentation.isEnabled = !event.isCommandModeActionActive() && event.dataContext.notebookEditor != null
  }

  override fun actionPerformed(event: AnActionEvent,
                               editor: EditorImpl,
                               cellLines: NotebookCellLines) {
    if (SystemInfo.isMac) {
      val currentTime = System.currentTimeMillis()
      // Example: a call at 1000 ms is accepted; one at 1150 ms is dropped (150 < 200) and leaves
      // the timestamp unchanged, so a call at 1210 ms runs.
      if (currentTime - lastTimeActionPerformed < 200) return
      lastTimeActionPerformed = currentTime
    }
    // Without a project no write command can be created, so the action does nothing.
    val project = event.project ?: return
    WriteCommandAction.writeCommandAction(project).withName(templateText).run<Throwable> {
      // The first interval from an iterator started at the caret's logical line is taken as the
      // cell to split.
      val cell = cellLines.intervalsIterator(editor.caretModel.logicalPosition.line).next()
      val helper = NotebookCellLinesEditHelper.get(editor)
      trySplitCellAtOffset(editor, cell, editor.caretModel.offset, cellLines, helper)
    }
  }

  companion object {
    /**
     * Starting from zero means the first macOS call always passes the 200 ms check.
     */
    private var lastTimeActionPerformed: Long = 0
  }
}
