/*
 * Shared check used by the mode-switching actions to tell whether the event's Jupyter editor is
 * currently in command mode.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.jupyter.core.jupyter.helper.inJupyterFile
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.currentMode
import com.intellij.openapi.actionSystem.AnActionEvent

fun AnActionEvent.isCommandModeActionActive(): Boolean {
  // Outside a Jupyter file, or with no Jupyter editor in the context, the result is false.
  val isActive = inJupyterFile && dataContext.getJupyterEditor()?.currentMode == NotebookEditorMode.COMMAND
  return isActive
}
