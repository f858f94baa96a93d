/*
 * Once a notebook session is initialized, sessions with remote Jupyter server settings get a
 * background task that checks and sets up remote libraries for the notebook file.
 */
package com.intellij.jupyter.py.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterAfterSessionInitHandler
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.isRemoteJupyterServerSettings
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground

class PyJupyterAfterSessionInitHandler : JupyterAfterSessionInitHandler {
  override suspend fun postSessionInit(session: JupyterNotebookSession) {
    val project = session.project
    val virtualFile = session.virtualFile.file

    // With non-remote server settings, nothing is launched.
    if (!isRemoteJupyterServerSettings(project, virtualFile)) return

    // The setup is handed to launchBackground rather than awaited in postSessionInit.
    launchBackground {
      PyJupyterRemoteVariables.checkAndSetupRemoteLibs(project, virtualFile, session.pathFromRoot)
    }
  }
}
