package com.intellij.jupyter.core.jupyter.connections

import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthParams
import com.intellij.jupyter.core.jupyter.connections.runtime.JupyterHttpParams
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.openapi.projectRoots.Sdk
import java.net.URI
import java.nio.file.Path

/**
 * Stores parameter needed to connect to Jupyter's server
 */
data class JupyterConnectionParameters(
  /** [JupyterServerConfig.configId]*/
  val configId: String,
  val httpParams: JupyterHttpParams,
  val localWorkspaceRootPath: Path? = null,
  val sdk: Sdk? = null,
  val serverType: String = "jupyter"
) {
  /**
   * Read once at construction, so these keep the values httpParams had when this instance was
   * built.
   */
  val authParams: JupyterAuthParams = httpParams.authParams
  val uri: URI = httpParams.baseUrl
  /**
   * Looked up on every access instead of stored, so it follows the current settings and can be
   * null for an unknown configId.
   */
  val config: JupyterServerConfig?
    get() = JupyterConnectionSettingsManager.getInstance().getConfig(configId)
}
