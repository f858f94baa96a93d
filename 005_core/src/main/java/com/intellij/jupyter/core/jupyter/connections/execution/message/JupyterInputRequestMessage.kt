/*
 * Wraps a message by delegation to read an input request's prompt, which is null when absent or
 * empty, and its password flag.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

internal class JupyterInputRequestMessage(jupyterMessage: JupyterMessage) : JupyterMessage by jupyterMessage {
  fun getPrompt(): String? = messageContent.get("prompt")?.asText()?.takeIf { it.isNotEmpty() }

  val isPassword: Boolean
    get() = messageContent.get("password")?.asBoolean() == true
}
