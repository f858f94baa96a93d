/*
 * Offers an action that trusts the notebook in the current editor and then rebuilds its web
 * outputs. The action is shown only while the editor's trust manager reports the notebook as
 * untrusted, and its state is computed on a background thread.
 */
package com.intellij.jupyter.core.jupyter.trust

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.helper.editor
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction

class JupyterTrustAction : DumbAwareAction(), ActionRemoteBehaviorSpecification.Frontend {
  companion object {
    /**
     * Looks up the action registered under this id and casts it to this class.
     */
    val instance: JupyterTrustAction
      get() {
        return ActionManager.getInstance().getAction("JupyterTrustAction") as JupyterTrustAction
      }
  }

  init {
    templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.editor as? EditorImpl ?: return
    val manager = JupyterNotebookTrustManager.get(editor)
    manager?.trustNotebook()
    // This runs even when the editor has no trust manager, so outputs are rebuilt either way.
    recreateWebOutputs(editor)
  }

  override fun update(e: AnActionEvent) {
    super.update(e)

    val editor = e.editor ?: return

    // A missing trust manager yields false and hides the action; otherwise the action is visible
    // only while the notebook is untrusted.
    e.presentation.setEnabledAndVisible(
      JupyterNotebookTrustManager.get(editor)?.isNotebookTrusted()?.not() ?: false
    )
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  /**
   * Web output support is reinstalled first, then the editor's cell inlay manager, if any, is
   * asked to refresh.
   */
  fun recreateWebOutputs(editor: EditorImpl) {
    JupyterWebOutputApi.reinstall(editor)
    NotebookCellInlayManager.get(editor)?.refresh()
  }
}
