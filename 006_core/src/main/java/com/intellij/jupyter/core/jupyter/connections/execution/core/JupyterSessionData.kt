package com.intellij.jupyter.core.jupyter.connections.execution.core

/**
 * The constructor is internal, so instances come only from this module, e.g. from a client parsing a server reply.
 */
data class JupyterSessionData internal constructor(
  val sessionId: JupyterNotebookSessionId,
  val kernelId: JupyterKernelId,
  val path: String,
)
