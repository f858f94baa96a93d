/*
 * Pairs a kernel spec with an optional live notebook session and turns that pair into runtime
 * settings for a given server config.
 */
package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookOfflineSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec

data class JupyterNotebookSessionWithKernelSpec(
  val session: JupyterNotebookSession?,
  val kernelSpec: JupyterKernelSpec,
) {
  /**
   * With no session, offline settings are built from the config and kernel spec; otherwise the
   * supplied factory builds settings from the config and session, and the kernel spec is not
   * passed to it.
   */
  fun asOfflineOrWithSession(connectionSettings: JupyterServerConfig, sessionRuntimeSettingFactory: (config: JupyterServerConfig, session: JupyterNotebookSession) -> JupyterNotebookRuntimeSettings): JupyterNotebookRuntimeSettings = when (this.session) {
    null -> JupyterNotebookOfflineSettings(connectionSettings, kernelSpec)
    else -> sessionRuntimeSettingFactory(
      connectionSettings,
      this.session
    )
  }
}
