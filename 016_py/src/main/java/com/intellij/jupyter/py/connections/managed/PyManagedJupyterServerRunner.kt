/*
 * Finds the module that owns a notebook file and builds the managed-server configuration for that
 * module and file. It then asks the application-level JupyterManagedServersService to return a
 * matching server or start one.
 */
package com.intellij.jupyter.py.connections.managed

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerConfigurationProvider
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerController
import com.intellij.jupyter.py.connections.managed.server.JupyterManagedServersService
import com.intellij.jupyter.py.helper.JupyterPyUtils
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

object PyManagedJupyterServerRunner {

  fun getOrStartServer(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): JupyterServerController {
    // error() throws IllegalStateException when no suitable module is found, so no server is
    // started in that case.
    val module = JupyterPyUtils.getSuitableModule(project, notebookVirtualFile.file) ?: error("Cannot find module for the server")
    val configuration = JupyterManagedServerConfigurationProvider.getJupyterManagedServerConfiguration(module, notebookVirtualFile.file)

    return service<JupyterManagedServersService>().getOrStartServer(configuration)
  }
}
