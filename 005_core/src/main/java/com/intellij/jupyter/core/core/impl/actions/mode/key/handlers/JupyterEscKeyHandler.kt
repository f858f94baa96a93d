/*
 * Handles the Escape key in a Jupyter editor that is in edit mode: it switches to command mode
 * and, when the setting is on, renders every Markdown cell. The base class decides whether this
 * runs or the wrapped handler runs instead. That wrapped handler is first passed through
 * JupyterRemoveSecondarySelections.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.key.handlers

import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.jupyter.core.editor.markdown.MarkdownEditorCell
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.jupyter.helper.editor
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.currentMode
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal class JupyterEscKeyHandler(
  originalHandler: EditorActionHandler?,
) : JupyterModeEditorActionHandler(JupyterRemoveSecondarySelections(originalHandler)) {
  override fun isJupyterHandlerEnabled(editor: Editor, dataContext: DataContext?): Boolean {
    // Adds the edit-mode check to the base Jupyter-editor check, so Escape pressed in command mode
    // falls through to the wrapped handler.
    return super.isJupyterHandlerEnabled(editor, dataContext) && editor.currentMode == NotebookEditorMode.EDIT
  }

  override fun performAction(dataContext: DataContext) {
    JupyterCommandModeActionsHelper.setCommandMode(dataContext)

    // The switch to command mode always happens; only the Markdown rendering depends on the
    // setting.
    if (!JupyterSettings.getInstance().autoRunMarkdownCellOnFocusLeave) return

    val editor = dataContext.editor ?: return
    val manager = NotebookCellInlayManager.get(editor) ?: return

    // Cells that have no Markdown extension are skipped.
    for (cell in manager.cells) {
      cell.getExtension(MarkdownEditorCell::class)?.rendered?.set()
    }
  }
}
