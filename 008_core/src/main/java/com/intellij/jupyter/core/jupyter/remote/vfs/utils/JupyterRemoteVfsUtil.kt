/*
 * Resolves the server, client and caching file-contents API for a configured server or a remote
 * path. A path is matched to connection settings by its authority. If nothing matches, the
 * path-based getters return null. Otherwise each getter goes through the server registry using the
 * config's connection parameters.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs.utils

import com.intellij.jupyter.core.jupyter.connections.client.JupyterClient
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.CachingFileContentsApi
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.notebooks.core.remote.JupyterRemotePath

private val JupyterConfiguredServerConfig.jupyterServer: JupyterServer
  get() = JupyterServers.getInstance().getServer(toConnectionParameters())

private val JupyterConfiguredServerConfig.jupyterClient: JupyterClient
  get() = jupyterServer.client


val JupyterConfiguredServerConfig.fileContentsApi: CachingFileContentsApi get() = jupyterClient.fileContentsApi

val JupyterRemotePath.fileContentsApi: CachingFileContentsApi? get() = jupyterServerConfig?.let { it.fileContentsApi }

val JupyterRemotePath.jupyterClient: JupyterClient? get() = jupyterServerConfig?.let { it.jupyterClient }

val JupyterRemotePath.jupyterServer: JupyterServer? get() = jupyterServerConfig?.let { it.jupyterServer }

private val JupyterRemotePath.jupyterServerConfig: JupyterConfiguredServerConfig?
  get() {
    val manager = JupyterConnectionSettingsManager.getInstance()
    // Returns null when no settings exist for this authority, and that null carries through all
    // three public path getters.
    return manager.getConnectionSettingsForAuthority(authority)
  }
