/*
 * Runs as a suspend block that asks the project's async children loader to invalidate and reload
 * the remote path of the node this object was built with.
 */
package com.intellij.jupyter.core.jupyter.remote

import com.intellij.jupyter.core.jupyter.remote.projectView.JupyterRemoteNodeAsyncChildrenLoader
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import kotlinx.coroutines.CoroutineScope

internal class JupyterRemoteNodeReloaderReloadStructureClosure2x1x1(private val node: JupyterRemoteNode) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val project = node.project
    val structureLoader = JupyterRemoteNodeAsyncChildrenLoader.getInstance(project)
    // The loader is looked up from the node's own project on each call, so the reload always goes
    // to that project's loader.
    structureLoader.invalidateAndReloadPath(node.remotePath)
  }
}
