/*
 * Decides whether a notebook's Jupyter server should be treated as remote. Managed server configs
 * never are, and configured ones are remote when not marked local. For a running session, the
 * server's host is also resolved to see whether it points at this machine. When the notebook has
 * no runtime settings yet, the file's saved config, or the default one, decides instead.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookOfflineSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.ManagedJupyterServerNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.openapi.project.Project
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * The when has no else branch, so adding another JupyterServerConfig subtype requires a new branch
 * here before this compiles.
 */
val JupyterServerConfig.isRemote: Boolean
  get() = when (this) {
    is JupyterManagedServerConfig -> false
    is JupyterConfiguredServerConfig -> !this.isLocal
  }

/** It might be true, even if [JupyterConfiguredServerConfig.isLocal] is false. */
val JupyterConnectionParameters.isLocal: Boolean
  get() = try {
    val address = InetAddress.getByName(uri.host)
    address.isAnyLocalAddress || address.isLoopbackAddress
  }
  catch (e: Exception) {
    // Only an unresolvable host or a denied lookup counts as not local; every other exception is
    // rethrown.
    if (e !is UnknownHostException && e !is SecurityException) throw e
    false
  }

/**
 * A live session counts as remote only when its config says remote and the server's real host does
 * not resolve locally. A configured server that is not marked local but runs on loopback therefore
 * yields false.
 */
fun isRemoteRemoteJupyterServerSettings(project: Project, virtualFile: BackedNotebookVirtualFile): Boolean {
  val jupyterRuntimeSettings: JupyterNotebookRuntimeSettings? = JupyterExecutionManager.getInstance(project, virtualFile).runtimeSettings
  return when (jupyterRuntimeSettings) {
    is JupyterNotebookOfflineSettings -> jupyterRuntimeSettings.connectionSettings.isRemote
    is JupyterNotebookSessionSettings -> jupyterRuntimeSettings.connectionSettings.isRemote && !jupyterRuntimeSettings.session.jupyterServer.connectionParameters.isLocal
    is ManagedJupyterServerNotebookSessionSettings -> false
    // With no runtime settings, the stored config for this file, or the default config, is used.
    null -> JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(virtualFile, project).isRemote
  }
}
