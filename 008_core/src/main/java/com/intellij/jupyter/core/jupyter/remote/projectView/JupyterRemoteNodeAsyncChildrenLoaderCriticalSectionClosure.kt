/*
 * Groups the mutable bookkeeping for asynchronous child loading of remote nodes, keyed by remote
 * path or by authority name.
 */
package com.intellij.jupyter.core.jupyter.remote.projectView

import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.notebooks.core.remote.JupyterRemotePath
import kotlinx.coroutines.CoroutineScope

class JupyterRemoteNodeAsyncChildrenLoaderCriticalSectionClosure internal constructor() {
  /**
   * Child file infos already fetched, keyed by the parent's remote path.
   */
  val loadedChildrenCache: MutableMap<JupyterRemotePath, Collection<JupyterFileInfo>> = mutableMapOf()
  val nodesFailedToLoad: MutableSet<JupyterRemotePath> = mutableSetOf()
  val currentlyLoadingNodes: MutableSet<JupyterRemotePath> = mutableSetOf()
  /**
   * Keyed by the authority name string rather than by a remote path.
   */
  val workersByAuthority: MutableMap<String, CoroutineScope> = mutableMapOf()
}
