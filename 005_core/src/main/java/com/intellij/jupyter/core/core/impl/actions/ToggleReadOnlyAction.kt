/*
 * Toggle action that switches the notebook editor found in the event's data context between viewer
 * mode and editable mode, and shows a read-only or read-write icon to match.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.icons.AllIcons
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.util.registry.Registry

class ToggleReadOnlyAction : ToggleAction(), JupyterEditorAction {

  override fun getActionUpdateThread(): ActionUpdateThread {
    // Update runs on the EDT because it reads the notebook editor from the data context through
    // isSelected.
    return ActionUpdateThread.EDT
  }

  override fun update(event: AnActionEvent) {
    super.update(event)
    // Both enabled and visible only while this registry key is on; otherwise the icon below is set
    // but never shown.
    event.presentation.isEnabledAndVisible = Registry.`is`("jupyter.editor.action.viewer.enable")
    event.presentation.icon = if (this.isSelected(event)) AllIcons.Ide.Readonly else AllIcons.Ide.Readwrite
  }

  override fun isSelected(e: AnActionEvent): Boolean {
    val notebookEditor = NotebookDataContext.getNotebookEditor(e.dataContext)
    // With no notebook editor in the context, the toggle reports unselected, which selects the
    // read-write icon.
    return notebookEditor?.isViewer ?: false
  }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    val notebookEditor = NotebookDataContext.getNotebookEditor(e.dataContext)
    // With no notebook editor, the chosen state is dropped without effect.
    if (notebookEditor != null) {
      notebookEditor.isViewer = state
    }
  }

}
