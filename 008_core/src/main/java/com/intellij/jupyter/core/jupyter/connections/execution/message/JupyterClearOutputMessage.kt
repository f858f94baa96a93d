/*
 * Views a delegated Jupyter message as a clear-output message and reads the boolean wait field
 * from its content.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

internal class JupyterClearOutputMessage(jupyterMessage: JupyterMessage)
  : JupyterMessage by jupyterMessage {

  val wait: Boolean
    get() = messageContent["wait"].asBoolean()
}
