/*
 * Implements a Jupyter server whose client is created lazily on first access. Its kernel-spec list
 * and default spec stay null until updateKernelSpecs stores what the client returns.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec

class JupyterServerImpl(override val connectionParameters: JupyterConnectionParameters,
                        private var latestStatus: JupyterServerStatus? = null) : JupyterServer {

  private val lock = Any()
  private val httpSession = HttpSession.create(connectionParameters)
  private var _client: JupyterClient? = null

  @Volatile
  private var _kernelSpecs: List<JupyterKernelSpec>? = null

  @Volatile
  private var _defaultKernelSpec: JupyterKernelSpec? = null

  override val client: JupyterClient
    get() = synchronized(lock) { _client ?: JupyterClientImpl(connectionParameters, httpSession).also { _client = it } }

  override val kernelSpecs: List<JupyterKernelSpec>?
    get() = _kernelSpecs

  override val defaultKernelSpec: JupyterKernelSpec?
    get() = _defaultKernelSpec

  override fun updateKernelSpecs() {
    // The default is the listed spec whose name equals the client's default name; if no name
    // matches it becomes null, while the fetched list is still stored.
    _defaultKernelSpec = client.getKernelSpecs().also { _kernelSpecs = it }.find { spec -> spec.name == client.getDefaultKernelSpec() }
  }

  override fun dispose() {
    // Only the status is cleared; the client and the cached specs are left unchanged.
    latestStatus = null
  }
}
