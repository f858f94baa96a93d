/*
 * Keeps one root server node per authority name for a project, so repeated lookups return the same
 * node until it is forgotten.
 */
package com.intellij.jupyter.core.jupyter.remote.projectView

import com.intellij.ide.projectView.ViewSettings
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteServerNode
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class JupyterRemoteAuthorityNodeCache(val project: Project) {

  private val cache: MutableMap<String, JupyterRemoteServerNode> = mutableMapOf()

  /**
   * settings is used only when the node is first built; a later call with other settings gets the
   * node built earlier.
   */
  fun getOrCreateRootServerNode(authorityName: String, settings: ViewSettings?): JupyterRemoteServerNode = cache.computeIfAbsent(authorityName) {
    JupyterRemoteServerNode(project, JupyterRemotePath.getAuthority(authorityName), settings)
  }

  /**
   * Returns null, and builds nothing, when the name was never cached or has been forgotten.
   */
  fun getCachedRootServerNode(authorityName: String): JupyterRemoteServerNode? = cache[authorityName]

  fun forgetServerNode(authorityName: String) {
    // After removal, the next getOrCreateRootServerNode call builds a new node.
    cache.remove(authorityName)
  }
}
