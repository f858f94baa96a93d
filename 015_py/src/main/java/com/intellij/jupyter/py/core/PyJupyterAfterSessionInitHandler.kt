/*
 * After a notebook session starts, this sets up remote libraries for variable support when the
 * notebook's file uses a remote Jupyter server.
 */
package com.intellij.jupyter.py.core

import com.intellij.jupyter.core.jupyter.connections.execution.isRemoteJupyterServerSettings
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterAfterSessionInitHandler
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.py.remote.variables.PyJupyterRemoteVariables

class PyJupyterAfterSessionInitHandler : JupyterAfterSessionInitHandler {
  override suspend fun postSessionInit(session: JupyterNotebookSession) {
    val project = session.project
    // Sessions with no backing file have nothing to check, so the handler returns early.
    val virtualFile = session.virtualFile?.file ?: return
    if (isRemoteJupyterServerSettings(project, virtualFile)) {
      PyJupyterRemoteVariables.checkAndSetupRemoteLibs(project, virtualFile)
    }
  }
}
