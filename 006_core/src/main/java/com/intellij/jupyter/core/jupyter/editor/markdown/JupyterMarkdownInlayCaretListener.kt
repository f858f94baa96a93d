/*
 * Turns off Markdown rendering for a cell when a key press moves the caret into the cell's lines
 * from outside them. Caret moves that come from certain actions or from undo are ignored, and then
 * the old and new caret lines are compared with the cell interval.
 */
package com.intellij.jupyter.core.jupyter.editor.markdown

import com.intellij.ide.IdeEventQueue
import com.intellij.jupyter.core.jupyter.helper.markdownRendered
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.event.KeyEvent

/**
 * When the caret enters the Markdown cell by a key press, switch the cell to edit mode.
 */
class JupyterMarkdownInlayCaretListener(
  val editor: EditorImpl,
  val cell: EditorCell
) : CaretListener {
  override fun caretPositionChanged(event: CaretEvent) {
    // Moves caused by actions whose id starts with Introduce, equals EditorUp or EditorDown, or
    // contains DeleteCell leave the cell unchanged.
    val actionId = ActionManagerEx.getInstanceEx().getLastPreformedActionId()
    if (actionId != null && (
        actionId.startsWith("Introduce") ||
        actionId == "EditorUp" || actionId == "EditorDown" ||
        actionId.contains("DeleteCell"))
    ) return

    val project = editor.project
    // The global undo manager is used when there is no project.
    val undoManager = if (project != null) UndoManager.getInstance(project) ?: UndoManager.getGlobalInstance() else UndoManager.getGlobalInstance()
    if (undoManager.isUndoInProgress) return

    val lines = cell.interval.lines
    val first = lines.first
    val last = lines.last
    val line = event.newPosition.line
    val isJustEntered = line in first..last && event.oldPosition.line !in first..last
    if (!isJustEntered) return

    val ideEvent = IdeEventQueue.getInstance().trueCurrentEvent
    // Mouse clicks and other non-key events keep the cell rendered.
    if (ideEvent.id == KeyEvent.KEY_PRESSED) {
      cell.markdownRendered = false
    }
  }
}
