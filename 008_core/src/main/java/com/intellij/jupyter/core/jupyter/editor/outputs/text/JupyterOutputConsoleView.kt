/*
 * Base console view for notebook text output. On the first call to getComponent, after the parent
 * class has built the editor, it removes the editor's scroll pane border and installs the Jupyter
 * text output context menu.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.text

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.impl.ContextMenuPopupHandler
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

import javax.swing.BorderFactory
import javax.swing.JComponent

abstract class JupyterOutputConsoleView(project: Project) :
  ConsoleViewImpl(project, GlobalSearchScope.allScope(project), true, false) {
  override fun getComponent(): JComponent {
    // The editor is created by the parent's getComponent, so a null editor here marks the first
    // call, and only that call customizes it.
    val needToUpdateBorder = editor == null
    val component = super.getComponent()
    if (needToUpdateBorder) {
      val impl = editor as? EditorImpl
      // Editors of any other type keep their default border and popup menu.
      if (impl == null) return component
      impl.scrollPane.setBorder(BorderFactory.createEmptyBorder());
      impl.installPopupHandler(object: ContextMenuPopupHandler.ById() {
        override fun getActionGroupId(event: EditorMouseEvent): String = "JupyterTextOutputPopupActions"
      })
    }
    return component
  }

  /**
   * Actions of this view are updated on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
