package com.intellij.jupyter.core.jupyter.connections.execution.core

/**
 * The constructor is private, so instances come only from members declared in this class.
 */
data class JupyterSessionData private constructor(
  val sessionId: JupyterNotebookSessionId,
  val kernelId: JupyterKernelId,
  val path: String,
)
