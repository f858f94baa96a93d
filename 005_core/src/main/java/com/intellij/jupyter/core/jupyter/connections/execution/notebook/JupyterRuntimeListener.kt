/*
 * Message-bus listener for notebook session creation and deletion. Both callbacks default to
 * no-ops, so implementers override only what they need, and subscribe through TOPIC.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.util.messages.Topic

interface JupyterRuntimeListener {
  fun sessionCreated(session: JupyterNotebookSession) {}
  fun sessionDeleted(session: JupyterNotebookSession) {}


  companion object {
    @JvmField
    val TOPIC: Topic<JupyterRuntimeListener> = Topic.create("JupyterRuntimeListener", JupyterRuntimeListener::class.java)
  }
}
