/*
 * Creates notebook sessions backed by an IDE-managed Jupyter server. checkIsSupported accepts a
 * file only when its connection config, or the default config, is a managed-server config whose
 * Python execution mode is JUPYTERLAB or AUTO. buildSession gets or starts the server for the
 * file, suspends until the server's connection parameters are available, and hands them to the
 * inherited createSessionForParams.
 */
package com.intellij.jupyter.py.connections.managed

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterPythonExecutionMode
import com.intellij.openapi.project.Project

import java.util.concurrent.ExecutionException

class ManagedJupyterlabNotebookSessionFactory : JupyterlabNotebookSessionFactory() {
  override suspend fun checkIsSupported(file: BackedNotebookVirtualFile, project: Project): Boolean {
    val connectionSettings = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file, project)

    // Configs of any other kind, such as those for remote servers, are rejected before the mode is
    // read.
    if (connectionSettings !is JupyterManagedServerConfig) return false

    return when (connectionSettings.pythonExecutionMode) {
      // IPYKERNEL mode is declined here, so this factory builds no session for it.
      JupyterPythonExecutionMode.IPYKERNEL -> false
      JupyterPythonExecutionMode.JUPYTERLAB -> true
      JupyterPythonExecutionMode.AUTO -> true
    }
  }

  override suspend fun buildSession(project: Project, file: BackedNotebookVirtualFile): JupyterNotebookSession {
    val server = PyManagedJupyterServerRunner.getOrStartServer(project, file)

    val parameters = try {
      server.connectionDeferred.await()
    }
    catch (e : ExecutionException) {
      // The wrapped cause is rethrown so that callers see the real startup failure; if there is no
      // cause, the original exception is rethrown.
      throw e.cause ?: e
    }

    return createSessionForParams(project, file, parameters)
  }
}
