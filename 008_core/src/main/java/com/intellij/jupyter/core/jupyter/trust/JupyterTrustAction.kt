/*
 * Toolbar action, with its text shown on the toolbar, that marks the current editor's notebook as
 * trusted. It is enabled and visible only while that notebook is untrusted, and its update runs on
 * a background thread.
 */
package com.intellij.jupyter.core.jupyter.trust

import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.project.DumbAwareAction

class JupyterTrustAction : DumbAwareAction() {
  init {
    templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Does nothing when the event carries no editor.
    JupyterTrustManager.trust(e.getEditor() ?: return)
  }

  override fun update(e: AnActionEvent) {
    super.update(e)

    val editor = e.getEditor()
    // With no editor, the action is hidden and disabled.
    e.presentation.setEnabledAndVisible(editor?.let { !JupyterTrustManager.isTrusted(it) } ?: false)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
