/*
 * Decides whether a notebook should run on a managed JupyterLab server and, if so, builds a
 * session connected to that server. checkIsSupported reads the connection config resolved for the
 * file. buildSession gets or starts the server through PyManagedJupyterServerRunner, suspends
 * until the server's connection settings are ready, and passes them to createSessionForParams.
 */
package com.intellij.jupyter.py.connections.managed

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterPythonExecutionMode
import com.intellij.jupyter.py.helper.JupyterPyUtils
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.openapi.project.Project
import java.util.concurrent.ExecutionException

class ManagedJupyterlabNotebookSessionFactory : JupyterlabNotebookSessionFactory() {
  override suspend fun checkIsSupported(file: BackedNotebookVirtualFile, project: Project): Boolean {
    val config = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file.file, project)

    // Any config other than a managed-server config is never handled by this factory.
    if (config !is JupyterManagedServerConfig) return false

    val startOption = config.pythonExecutionMode
    return when (startOption) {
      JupyterPythonExecutionMode.IPYKERNEL -> false
      JupyterPythonExecutionMode.JUPYTERLAB -> true
      JupyterPythonExecutionMode.AUTO -> {
        // In AUTO mode, a notebook that is not a Python notebook is accepted without any SDK
        // check. A Python notebook is accepted only if JupyterLab is installed in its detected
        // SDK.
        if (!file.isPyNotebook) return true
        val sdk = JupyterPyUtils.detectSdkAndProcessErrors(project, file.file)

        JupyterPackageUtils.checkIsJupyterLabInstalled(project, sdk)
      }
    }
  }

  override suspend fun buildSession(project: Project, file: BackedNotebookVirtualFile): JupyterNotebookSession {
    val server = PyManagedJupyterServerRunner.getOrStartServer(project, file)

    val settings = try {
      // Suspends until the server publishes its connection settings. A startup failure surfaces
      // here as an exception.
      server.connectionDeferred.await()
    }
    catch (e: ExecutionException) {
      // Surface the underlying failure instead of the wrapper
      throw e.cause ?: e
    }
    return createSessionForParams(project, file, settings)
  }
}
