/*
 * Listens for newly created notebook sessions and, only when the notebook is connected to a remote
 * Jupyter server, passes the session's project, file and pathFromRoot to checkAndSetupRemoteLibs.
 */
package com.intellij.jupyter.py.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.py.helper.JupyterPyUtils

class RemoteDebugLibsIniter : JupyterExecutionListener {
  override suspend fun sessionCreated(session: JupyterNotebookSession) {
    val project = session.project
    val virtualFile = session.virtualFile

    if (JupyterPyUtils.isRemoteJupyterServerConnection(project, virtualFile)) {
      PyJupyterRemoteVariables.checkAndSetupRemoteLibs(project, virtualFile, session.pathFromRoot)
    }
  }
}
