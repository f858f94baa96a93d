/*
 * Execution failure raised when the Python SDK is read-only; its dialog message also serves as the
 * exception message.
 */
package com.intellij.jupyter.py.connections.managed.server.exceptions

import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts

class JupyterPySdkIsReadOnly(
  val project: Project,
  @param:NlsContexts.DialogMessage val readOnlyErrorMessage: String,
) : JupyterExecutionException(readOnlyErrorMessage)
