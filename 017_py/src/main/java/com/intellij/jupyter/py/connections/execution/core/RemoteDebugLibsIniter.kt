/*
 * After a notebook session is created, checks whether the notebook connects to a remote Jupyter
 * server, and only then sets up the libraries needed for remote variables.
 */
package com.intellij.jupyter.py.connections.execution.core

import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.py.helper.JupyterPyUtils

class RemoteDebugLibsIniter : JupyterExecutionListener {
    override suspend fun sessionCreated(session: JupyterNotebookSession) {
        val project = session.project
        val file = session.virtualFile
        if (!JupyterPyUtils.isRemoteJupyterServerConnection(project, file)) return

        // The setup runs in the background, so session creation does not wait for it.
        launchBackground {
            PyJupyterRemoteVariables.checkAndSetupRemoteLibs(project, file.file, session.pathFromRoot)
        }
    }
}
