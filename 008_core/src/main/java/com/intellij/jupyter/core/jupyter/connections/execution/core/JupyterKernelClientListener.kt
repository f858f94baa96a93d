/*
 * Declares a message-bus topic whose subscribers are told, by session id, that a notebook
 * session's WebSocket has closed.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.util.messages.Topic

interface JupyterKernelClientListener {
  fun onWebSocketClosed(sessionId: JupyterNotebookSessionId)

  companion object {
    val TOPIC: Topic<JupyterKernelClientListener> = Topic(JupyterKernelClientListener::class.java)
  }
}
