/*
 * Selects the source text of the selected cell, and on a repeated call selects the whole document.
 * A command-mode helper gets the first chance to handle the event; otherwise the selection is
 * computed from the selected cell interval's content range.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.jupyter.editor.actions.selectAllCellsInCommandMode
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.command.CommandProcessor

class JupyterSelectSourceAction private constructor() : JupyterEditorActionBase(), ActionRemoteBehaviorSpecification.Frontend {
  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.dataContext.getJupyterEditor() ?: return
    // A true result from the helper ends the action, so the text selection below runs only when it
    // returns false.
    if (selectAllCellsInCommandMode(editor)) return

    val interval = NotebookDataContext.getSelectedCellInterval(e.dataContext) ?: return
    // Example: with cell content at offsets 10..40, a first call selects 10..40; a second call
    // finds exactly that selection and switches to 0..textLength.
    val contentRange = interval.getContentRange(editor)

    // If the cell content is already selected, extend the selection to the whole document
    val (start, end) = if (editor.selectionModel.selectionStart == contentRange.startOffset &&
                           editor.selectionModel.selectionEnd == contentRange.endOffset) {
      0 to editor.document.textLength
    } else {
      (contentRange.startOffset to contentRange.endOffset)
    }

    // The selection change runs as a command named after the action's presentation text.
    CommandProcessor.getInstance().executeCommand(e.project, { editor.selectionModel.setSelection(start, end) }, e.presentation.text, null)
  }
}
