/*
 * Declares a message-bus topic for state changes of managed Jupyter servers; the listener method
 * does nothing by default, and direction NONE keeps messages on the bus they are published to.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerController
import com.intellij.util.messages.Topic
import kotlin.jvm.JvmField

interface JupyterServerProcessListener {
  fun serverStateChanged(jupyterServerController: JupyterServerController, newState: JupyterServerState) {
  }

  companion object {
    @JvmField
    val TOPIC: Topic<JupyterServerProcessListener> = Topic(JupyterServerProcessListener::class.java, Topic.BroadcastDirection.NONE)
  }
}
