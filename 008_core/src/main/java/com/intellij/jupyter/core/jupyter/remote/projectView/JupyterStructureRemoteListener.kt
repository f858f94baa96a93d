/*
 * Listens for remote server settings changes, drops the cached root node of the old authority,
 * then refreshes the project view so the next tree build creates a fresh node.
 */
package com.intellij.jupyter.core.jupyter.remote.projectView

import com.intellij.ide.projectView.ProjectView
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.listeners.JupyterRemoteServersSettingsListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.serviceIfCreated
import com.intellij.openapi.project.Project

class JupyterStructureRemoteListener(val project: Project) : JupyterRemoteServersSettingsListener {
  override fun remoteChanged(old: JupyterConfiguredServerConfig?, config: JupyterConfiguredServerConfig?) {
    if (old != null) {
      // A null old config means nothing is forgotten; serviceIfCreated avoids creating the cache
      // only to clear it.
      project.serviceIfCreated<JupyterRemoteAuthorityNodeCache>()?.forgetServerNode(old.authority)
    }

    // The refresh must run on the dispatch thread, so calls from other threads are posted there.
    if (!ApplicationManager.getApplication().isDispatchThread) {
      ApplicationManager.getApplication().invokeLater {
        ProjectView.getInstance(project).refresh()
      }
    }
    else {
      ProjectView.getInstance(project).refresh()
    }
  }
}
