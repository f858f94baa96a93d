package com.intellij.jupyter.core.jupyter.connections

import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthHandler
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.hub.JupyterHubAuthHandler
import com.intellij.jupyter.core.jupyter.connections.auth.hub.JupyterHubAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.notebook.JupyterNotebookAuthHandler
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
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
  val serverType: String = "jupyter",
  val location: Location = Location.Direct(httpParams.baseUrl),
  val authHandler: JupyterAuthHandler = when (val auth = httpParams.authParams) {
    is JupyterHubAuthParams -> JupyterHubAuthHandler(auth.username, httpParams.baseUrl.path.removeSuffix("/"))
    else -> JupyterNotebookAuthHandler((auth as? JupyterTokenAuthParams)?.token)
  },
  val ownership: Ownership = Ownership.Unmanaged,
  val serverPath: ServerPath? = null,
  val noDeleteKernels: Boolean = false,
  val preferredClients: Collection<String>? = null,
) {
  /** The older form: a server at [location] reached through [authHandler]; its URI is the config id. */
  constructor(location: Location, authHandler: JupyterAuthHandler, ownership: Ownership = Ownership.Unmanaged,
              serverPath: ServerPath? = null, noDeleteKernels: Boolean = false, preferredClients: Collection<String>? = null)
    : this(location.uri.toString(),
           JupyterHttpParams(location.uri, JupyterTokenAuthParams((authHandler as? JupyterNotebookAuthHandler)?.token.orEmpty()), location.uri.authority.orEmpty()),
           location = location, authHandler = authHandler, ownership = ownership, serverPath = serverPath,
           noDeleteKernels = noDeleteKernels, preferredClients = preferredClients)

  /** Where the server is reached: at [uri] itself, or through a tunnel whose far end is [Tunneled.targetUri]. */
  sealed class Location {
    abstract val uri: URI
    data class Direct(override val uri: URI) : Location()
    data class Tunneled(override val uri: URI, val targetUri: URI) : Location()
  }

  /** Who runs the server: the IDE (started or not yet started), or someone else. */
  sealed class Ownership {
    sealed class Managed : Ownership()
    data class StartedManaged(val process: Any?, val presentableName: String) : Managed()
    object NotStartedManaged : Managed()
    object Unmanaged : Ownership()
  }

  /** The server's root folder, when it is on this machine. */
  sealed class ServerPath {
    data class Local(val path: Path) : ServerPath()
  }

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
