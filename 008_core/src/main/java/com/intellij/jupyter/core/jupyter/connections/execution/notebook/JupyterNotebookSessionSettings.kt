/*
 * Runtime settings for a notebook with a live session; unlike the offline variant this is not a
 * data class, so equality is by identity.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig

class JupyterNotebookSessionSettings(
  override val connectionSettings: JupyterServerConfig,
  override val session: JupyterNotebookSession,
) : JupyterNotebookRuntimeSettingsWithSession
