/*
 * Defines a closeable channel that sends JupyterMessages. When Disposer disposes it, dispose calls
 * close.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.openapi.Disposable
import java.io.Closeable

interface JupyterKernelCommunicationClient : Closeable, Disposable {
  fun send(content: JupyterMessage)

  override fun dispose() {
    close()
  }
}
