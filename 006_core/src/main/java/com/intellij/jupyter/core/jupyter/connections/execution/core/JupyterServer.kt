/*
 * Describes a Jupyter server through its connection parameters, an HTTP client and its cached
 * kernel specs, which updateKernelSpecs refreshes.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.Disposable

interface JupyterServer : Disposable {
  val connectionParameters: JupyterConnectionParameters
  val client: JupyterClient
  val kernelSpecs: List<JupyterKernelSpec>?
  val defaultKernelSpec: JupyterKernelSpec?
  fun updateKernelSpecs()
}
