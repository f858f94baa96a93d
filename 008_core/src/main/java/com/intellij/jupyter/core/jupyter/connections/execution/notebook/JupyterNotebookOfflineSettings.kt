/*
 * Runtime settings for a notebook that has no live session: only the server config and the kernel
 * spec, compared by value.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec

data class JupyterNotebookOfflineSettings(
  override val connectionSettings: JupyterServerConfig,
  override val kernelSpec: JupyterKernelSpec,
) : JupyterNotebookRuntimeSettings
