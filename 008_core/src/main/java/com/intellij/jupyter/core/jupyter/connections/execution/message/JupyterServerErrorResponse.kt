/*
 * Pairs a Jupyter server error message with an optional traceback text.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

data class JupyterServerErrorResponse(
  val message: String,
  val traceback: String?,
)
