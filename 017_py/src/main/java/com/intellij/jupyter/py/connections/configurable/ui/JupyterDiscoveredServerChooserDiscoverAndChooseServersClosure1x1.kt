package com.intellij.jupyter.py.connections.configurable.ui

import com.intellij.jupyter.py.connections.server.discover.DiscoveredServer
import com.intellij.jupyter.py.connections.server.discover.JupyterLocalServerDiscoverer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * Discovers the Jupyter servers running on this machine: null when discovery can't be performed
 * (no suitable Python SDK), else the servers found.
 */
internal class JupyterDiscoveredServerChooserDiscoverAndChooseServersClosure1x1(
  private val project: Project,
) : suspend (CoroutineScope) -> List<DiscoveredServer>? {
  /**
   * The scope is unused. A null from discover is passed on unchanged, so callers can tell "cannot
   * discover" from an empty list.
   */
  override suspend fun invoke(scope: CoroutineScope): List<DiscoveredServer>? =
    JupyterLocalServerDiscoverer.getInstance(project).discover()
}
