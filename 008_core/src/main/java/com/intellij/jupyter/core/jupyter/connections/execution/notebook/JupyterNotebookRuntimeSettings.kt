/*
 * Common view of a notebook runtime, made up of its kernel spec and server config; it is sealed,
 * so implementations stay in this package and module.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec

sealed interface JupyterNotebookRuntimeSettings {
  val kernelSpec: JupyterKernelSpec
  val connectionSettings: JupyterServerConfig
}
