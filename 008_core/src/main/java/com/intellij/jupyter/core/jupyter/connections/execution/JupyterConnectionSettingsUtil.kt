/*
 * Decides whether a notebook's Jupyter connection targets a remote server, and finds the server
 * object for a notebook. Managed-server settings and configs always count as local, configured
 * ones defer to their isLocal flag, direct connection parameters are judged by resolving the host,
 * and tunneled ones count as remote. isRemoteJupyterServerSettings prefers the runtime already
 * attached to the file and falls back to guessed connection settings when there is none.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookOfflineSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookSessionSettings
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.ManagedJupyterServerNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * The when has no else branch, so each new settings subtype needs its own branch here.
 */
fun JupyterModuleConnectionSettings.isRemote(): Boolean {
  return when (this) {
    is ManagedServerJupyterModuleConnectionSettings -> false
    is ConfiguredServerJupyterModuleConnectionSettings -> !this.isLocal
  }
}

fun JupyterServerConfig.isRemote(): Boolean {
  return when (this) {
    is JupyterManagedServerConfig -> false
    is JupyterConfiguredServerConfig -> !isLocal
  }
}

fun JupyterConnectionParameters.isLocal(): Boolean {
  return when (val location = this.location) {
    is JupyterConnectionParameters.Location.Direct -> {
      try {
        val address = InetAddress.getByName(location.uri.host)
        return address.isAnyLocalAddress || address.isLoopbackAddress
      }
      catch (e: Exception) {
        // A host that cannot be resolved, or a lookup that is denied, counts as not local, so
        // callers treat it as remote; any other exception propagates.
        if (e is UnknownHostException || e is SecurityException) {
          false
        } else {
          throw e
        }
      }
    }
    is JupyterConnectionParameters.Location.Tunneled -> false
  }
}

fun isRemoteJupyterServerSettings(project: Project, virtualFile: VirtualFile?): Boolean {
  // The runtime lookup is skipped for a null file, so the null branch covers both a missing file
  // and a file with no registered runtime.
  return when (val notebookSettings = if (virtualFile == null) null else JupyterRuntimeService.getInstance(project).getRuntime(virtualFile)) {
    is JupyterNotebookOfflineSettings -> notebookSettings.connectionSettings.isRemote()
    is JupyterNotebookSessionSettings -> !notebookSettings.session.connectionParameters.isLocal()
    is ManagedJupyterServerNotebookSessionSettings -> false
    null -> JupyterConnectionParametersSettings.getInstance(project).guessConnectionSettings(project, virtualFile).isRemote()
  }
}

fun getJupyterServer(project: Project, virtualFile: VirtualFile?): JupyterServer? {
  val connectionSettings = JupyterConnectionParametersSettings.getInstance(project).guessConnectionSettings(project, virtualFile)
  // Without connection parameters the server registry is never consulted and the result is null.
  val location = connectionSettings.getConnectionParameters(project, virtualFile) ?: return null
  return location.let { JupyterServers.getInstance().getServer(it) }
}
