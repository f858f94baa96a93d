/*
 * Decides whether a notebook's Jupyter server counts as remote. It prefers the runtime currently
 * attached to the file and falls back to the stored server config when there is none. The
 * extension functions below handle the two underlying checks: whether a config is remote, and
 * whether actual connection parameters are local, the latter by resolving the URI host.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookOfflineSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.ManagedJupyterServerNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.net.InetAddress
import java.net.UnknownHostException

fun isRemoteRemoteJupyterServerSettings(project: Project, virtualFile: VirtualFile?): Boolean {
  // A null file yields no runtime, so it reaches the config fallback below.
  val notebook: JupyterNotebookRuntimeSettings? = virtualFile?.let { JupyterRuntimeService.getInstance(project).getRuntime(it) }
  // A live session is remote only when its settings say so and its resolved server address is
  // neither loopback nor wildcard; managed servers are never remote.
  return when (notebook) {
    is JupyterNotebookOfflineSettings -> notebook.connectionSettings.isRemote()
    is JupyterNotebookSessionSettings -> notebook.connectionSettings.isRemote() && !notebook.session.jupyterServer.connectionParameters.isLocal()
    is ManagedJupyterServerNotebookSessionSettings -> false
    null -> {
      val serverConfig = JupyterConnectionSettingsManager.getInstance()
        .getConfigForVirtualFileOrDefault(virtualFile, project)
      serverConfig.isRemote()
    }
  }
}

fun JupyterServerConfig.isRemote(): Boolean {
  return when (this) {
    is JupyterManagedServerConfig -> false
    is JupyterConfiguredServerConfig -> !isLocal
  }
}

fun JupyterConnectionParameters.isLocal(): Boolean {
  return try {
    // May perform a name lookup; a failed resolution or a denied lookup is treated as not local,
    // while any other exception propagates.
    val host = InetAddress.getByName(uri.host)
    host.isAnyLocalAddress || host.isLoopbackAddress
  }
  catch (e: Exception) {
    when (e) {
      is UnknownHostException,
      is SecurityException,
      -> false
      else -> throw e
    }
  }
}
