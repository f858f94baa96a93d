/*
 * Finds or starts the managed Jupyter server for a notebook. The notebook's module is resolved
 * first, and error throws an IllegalStateException when none is suitable. A server configuration
 * is then built from the module and the file, and the managed-servers service returns a matching
 * server controller or starts one.
 */
package com.intellij.jupyter.py.connections.managed

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerConfigurationProvider
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerController
import com.intellij.jupyter.py.connections.managed.server.JupyterManagedServersService
import com.intellij.jupyter.py.helper.JupyterPyUtils
import com.intellij.openapi.project.Project

object PyManagedJupyterServerRunner {
  fun getOrStartServer(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): JupyterServerController {
    val module = JupyterPyUtils.getSuitableModule(project, notebookVirtualFile.file)
                 ?: error("Cannot find module for the server")

    val serverConfig = JupyterManagedServerConfigurationProvider.getJupyterManagedServerConfiguration(module, notebookVirtualFile)
    // Whether an existing server is reused or a new one is launched is decided entirely by the
    // service, based on this configuration.
    return JupyterManagedServersService.getInstance().getOrStartServer(serverConfig)
  }
}
