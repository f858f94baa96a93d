/*
 * Bundles a managed-server connection config, its server execution handle and the notebook session
 * into one runtime settings value.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution

/**
 * connectionSettings and session override supertype members, while jupyterServerExecution belongs
 * only to this class.
 */
class ManagedJupyterServerNotebookSessionSettings(
  override val connectionSettings: JupyterManagedServerConfig,
  val jupyterServerExecution: JupyterServerExecution,
  override val session: JupyterNotebookSession,
) : JupyterNotebookRuntimeSettingsWithSession
