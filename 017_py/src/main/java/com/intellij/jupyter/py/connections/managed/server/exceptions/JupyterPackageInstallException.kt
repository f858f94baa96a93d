package com.intellij.jupyter.py.connections.managed.server.exceptions

import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.openapi.project.Project
import com.jetbrains.python.errorProcessing.PyError
import com.jetbrains.python.errorProcessing.PyErrorDetail
import com.jetbrains.python.util.ShowingMessageErrorSync

/**
 * Exception indicating that it's impossible to install necessary packages for the kernel to run.
 */
class JupyterPackageInstallException(val project: Project, val error: PyError) : JupyterExecutionException("") {
  /**
   * The base message is empty; the user sees the PyError shown with its project, and returning
   * true reports it as already shown.
   */
  override suspend fun customShowErrorToUser(): Boolean {
    ShowingMessageErrorSync.emit(PyErrorDetail(error, project))
    return true
  }
}
