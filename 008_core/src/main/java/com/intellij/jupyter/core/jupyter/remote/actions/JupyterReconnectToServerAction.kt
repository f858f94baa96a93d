/*
 * Reconnects each selected remote Jupyter server node in the background, and shows the action only
 * when every selected project view entry is such a node.
 */
package com.intellij.jupyter.core.jupyter.remote.actions

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteServerNode
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAware

/**
 * #JupyterReconnectToServerAction reconnects to Jupyter Server by [JupyterRemoteServerNode].
 */
internal class JupyterReconnectToServerAction : AnAction(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    launchBackground {
      // Entries that are not server nodes are dropped, and a null selection does nothing.
      e.getData(CommonDataKeys.NAVIGATABLE_ARRAY)?.mapNotNull { it as? JupyterRemoteServerNode }
        ?.forEach { it.checkAndConnect() }
    }
  }

  override fun update(e: AnActionEvent) {
    val nodes = e.getData(CommonDataKeys.NAVIGATABLE_ARRAY)
    // A null selection hides the action, while an empty array passes all{} and leaves it enabled.
    e.presentation.isEnabledAndVisible = (nodes?.all { it is JupyterRemoteServerNode } == true)
  }
}
