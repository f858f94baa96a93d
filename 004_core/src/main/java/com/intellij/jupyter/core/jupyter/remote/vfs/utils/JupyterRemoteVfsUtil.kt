/*
 * Extension properties that resolve a remote path's authority to its configured server and from
 * there to the server's client and caching file contents API.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs.utils

import com.intellij.jupyter.core.jupyter.connections.client.JupyterClientManager
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.CachingFileContentsApi
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.notebooks.core.remote.JupyterRemotePath

/**
 * Each read asks the server registry for a server matching the config's connection parameters,
 * creating one when none exists.
 */
private val JupyterConfiguredServerConfig.jupyterServer: JupyterServer
  get() = JupyterServers.getInstance().getOrCreateServer(toConnectionParameters())

private val JupyterConfiguredServerConfig.jupyterClient: JupyterClientManager
  get() = jupyterServer.client

val JupyterConfiguredServerConfig.fileContentsApi: CachingFileContentsApi
  get() = jupyterClient.fileContentsApi

/**
 * Null when no connection settings exist for the path's authority, which makes both public
 * properties below null as well.
 */
private val JupyterRemotePath.jupyterServerConfig: JupyterConfiguredServerConfig?
  get() = JupyterConnectionSettingsManager.getInstance().getConnectionSettingsForAuthority(authority)

val JupyterRemotePath.fileContentsApi: CachingFileContentsApi?
  get() = jupyterServerConfig?.let { it.fileContentsApi }

val JupyterRemotePath.jupyterClient: JupyterClientManager?
  get() = jupyterServerConfig?.let { it.jupyterClient }
