/*
 * Reloads the selected remote nodes from the server inside a cancellable background progress and
 * turns any failure into an error notification. update shows the action only when every selected
 * entry is a remote node and no selected server node is unreachable.
 */
package com.intellij.jupyter.core.jupyter.remote.actions

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.JupyterRemoteNodeReloader
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteServerNode
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.platform.ide.progress.withBackgroundProgress

class JupyterReloadFilesFromServerAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The selection is read before launching, so the coroutine captures a plain list; non-remote
    // entries are dropped and a null selection becomes an empty list.
    val selectedNodes = e.getData(CommonDataKeys.NAVIGATABLE_ARRAY)?.filterIsInstance<JupyterRemoteNode>() ?: listOf<JupyterRemoteNode>()
    val project = e.project ?: return
    launchBackground {
      val reloader = JupyterRemoteNodeReloader(project)
      // The true argument makes the progress cancellable.
      withBackgroundProgress(project, JupyterRemoteBundle.message("Jupyter.remote.reload.file.from.server.progress.title"), true) {
        try {
          reloader.reloadNodes(selectedNodes)
        }
        catch (t: Throwable) {
          // Anything thrown by the reload is shown as a notification instead of escaping the
          // coroutine.
          JupyterNotification.notifyRfsError(
            project,
            JupyterRemoteBundle.message("Jupyter.remote.reload.file.from.server.error"),
            false,
            t
          )
        }
      }
    }
  }

  override fun update(e: AnActionEvent) {
    val selectedNodes = e.getData(CommonDataKeys.NAVIGATABLE_ARRAY)
    val hasRemoteNodes = selectedNodes?.all { it is JupyterRemoteNode } == true
    val hasNotConnectedNode = selectedNodes?.any { it is JupyterRemoteServerNode && !it.isReachable } == true
    // A remote file node plus an unreachable server node gives true and true, so the action is
    // hidden; an empty array passes both checks.
    e.presentation.isEnabledAndVisible = hasRemoteNodes && !hasNotConnectedNode
  }
}
