/*
 * Toolbar action that reattaches a notebook editor to a remote Jupyter session. update shows the
 * action only for notebooks on a configured server that have no session yet. actionPerformed gets
 * or creates a session in the background and passes it to the editor's restore watch. Once the
 * project and editor are found, each failure records an unsuccessful click in usage statistics.
 */
package com.intellij.jupyter.py.pro.actions

import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.kernel.session.restore.JupyterRestoreRemoteSessionWatch
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerUtils
import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction

import org.intellij.images.scientific.utils.launchBackground

class JupyterTryRestoreSessionAction : DumbAwareAction() {
  init {
    // Shows the action's text in the toolbar, not only its icon.
    templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.dataContext.getEditor() ?: return
    val jupyterVirtualFile = editor.notebookFileOrNull
    // Assumes the editor is an EditorImpl; any other editor type makes this cast throw
    // ClassCastException.
    val restoreRemoteTrigger = JupyterRestoreRemoteSessionWatch.get(editor as EditorImpl)

    // A missing notebook file or restore watch counts as a failed attempt, and nothing is
    // launched.
    if (jupyterVirtualFile == null || restoreRemoteTrigger == null) {
      reportFailure()
      return
    }

    launchBackground {
      // Any exception from session creation or the trigger becomes an error dialog plus a failure
      // report.
      runCatching {
        val session = JupyterExecutionManager.getInstance(project, jupyterVirtualFile)
          .getOrCreateSession()
                      ?: return@launchBackground reportFailure()
        restoreRemoteTrigger.trigger(session)
      }.onFailure { e ->
        JupyterNotification.showExceptionDialogAsync(project, e)
        reportFailure()
      }
    }
  }

  override fun update(e: AnActionEvent) {
    // Hidden by default, so every early return below leaves the action hidden.
    e.presentation.setEnabledAndVisible(false)
    val project = e.project ?: return
    val jupyterVirtualFile = e.dataContext.getNotebookFile() ?: return
    val localPath = jupyterVirtualFile.file ?: return
    // Comparing with != true also hides the action when the check returns null.
    if (JupyterServerUtils.isConfiguredServer(project, localPath) != true) return

    val isAttached = JupyterExecutionManager.getInstance(project, jupyterVirtualFile).hasSession()
    // hasSession false gives an enabled, visible action; true hides it.
    e.presentation.setEnabledAndVisible(!isAttached)
    super.update(e)
  }

  private fun reportFailure() {
    JupyterFeaturesCollector.onRestoreRemoteSessionClicked(false)
  }
}
