/*
 * Describes a Jupyter server as connection parameters plus a client; the kernel list and default
 * kernel come from that client unless an implementation overrides them.
 */
package com.intellij.jupyter.core.jupyter.connections.server

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.client.JupyterClient
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.Disposable

interface JupyterServer: Disposable.Default {
  val connectionParameters: JupyterConnectionParameters
  val client: JupyterClient

  val kernels: List<JupyterKernelSpec>?
    get() = client.kernels

  val defaultKernel: JupyterKernelSpec?
    get() = client.defaultKernel
}
