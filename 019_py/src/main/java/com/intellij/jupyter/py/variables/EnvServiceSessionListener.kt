/*
 * Forwards Jupyter notebook session creation and deletion events to the project's
 * JupyterVariablesService, so that service is told about each session that opens or closes in its
 * project.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeListener
import com.intellij.openapi.components.service

internal class EnvServiceSessionListener : JupyterRuntimeListener {
  override fun sessionCreated(session: JupyterNotebookSession) {
    session.project.service<JupyterVariablesService>().onSessionCreated(session)
  }

  override fun sessionDeleted(session: JupyterNotebookSession) {
    session.project.service<JupyterVariablesService>().onSessionDeleted(session)
  }
}
