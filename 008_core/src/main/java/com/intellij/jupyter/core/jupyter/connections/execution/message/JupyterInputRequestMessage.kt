/*
 * Wraps a received message and delegates every JupyterMessage member to it, adding typed reads of
 * input-request fields.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

class JupyterInputRequestMessage(jupyterMessage: JupyterMessage) : JupyterMessage by jupyterMessage {
  /**
   * An empty prompt is treated as null.
   */
  val prompt: String?
    get() = messageContent["prompt"]?.asText()?.takeIf { it.isNotEmpty() }

  /**
   * A missing password field counts as false.
   */
  val isPassword: Boolean
    get() = messageContent["password"]?.asBoolean() ?: false
}
