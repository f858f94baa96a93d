/*
 * Contract for a disposable Jupyter server exposing its connection parameters and a client
 * manager. By default the kernel list and default kernel are read straight from that client.
 */
package com.intellij.jupyter.core.jupyter.connections.server

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.client.JupyterClientManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.Disposable

/**
 * Disposable.Default lets implementations be registered with Disposer without writing a dispose
 * body.
 */
interface JupyterServer : Disposable.Default {
  val connectionParameters: JupyterConnectionParameters
  val client: JupyterClientManager

  val kernels: List<JupyterKernelSpec>?
    get() {
      return client.kernels
    }

  val defaultKernel: JupyterKernelSpec?
    get() = client.defaultKernel
}
