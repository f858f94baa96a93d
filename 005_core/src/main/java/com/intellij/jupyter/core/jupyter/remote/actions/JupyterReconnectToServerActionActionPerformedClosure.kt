/*
 * Runs as a suspend block for the reconnect action: it reads the selected navigatables from the
 * action event and asks each remote server node among them to check and connect.
 */
package com.intellij.jupyter.core.jupyter.remote.actions

import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteServerNode
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import kotlinx.coroutines.CoroutineScope

internal class JupyterReconnectToServerActionActionPerformedClosure(private val e: AnActionEvent) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // If the event carries no navigatable array, the block returns without doing anything.
    val selectedNodes = e.getData(CommonDataKeys.NAVIGATABLE_ARRAY) ?: return
    // Selected items that are not server nodes are dropped, so a mixed selection connects only its
    // server nodes, one after another in selection order.
    selectedNodes.mapNotNull { it as? JupyterRemoteServerNode }
      .forEach { it.checkAndConnect() }
  }
}
