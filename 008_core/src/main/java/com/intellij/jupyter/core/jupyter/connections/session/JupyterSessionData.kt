package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterKernelId
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId

/**
 * Data class representing parameters for a Jupyter notebook session.
 */
data class JupyterSessionData(
  val sessionId: JupyterNotebookSessionId,
  val kernelId: JupyterKernelId,
  val path: String
)
