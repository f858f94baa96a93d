/*
 * Declares an application-wide message-bus topic for changes in connection status.
 * sendConnectionStatus publishes through a sync publisher, so each subscriber's handler runs on
 * the caller's thread before the call returns. subscribeOnConnectionStatusChange ties a
 * subscription to a Disposable, and the subscription ends when that Disposable is disposed.
 */
package com.intellij.jupyter.core.jupyter.connections.client

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

interface JupyterConnectionEvents {
  /**
   * It defaults to a no-op, so a subscriber that implements the interface need not override it.
   */
  fun connectionStatusChanged(connectionParameters: JupyterConnectionParameters, newStatus: JupyterConnectionStatus) {}

  companion object {
    val TOPIC: Topic<JupyterConnectionEvents> =
      Topic<JupyterConnectionEvents>("JupyterConnectionEvents", JupyterConnectionEvents::class.java)

    fun sendConnectionStatus(connectionParameters: JupyterConnectionParameters, newStatus: JupyterConnectionStatus) {
      ApplicationManager.getApplication()
        .getMessageBus()
        .syncPublisher(TOPIC)
        .connectionStatusChanged(connectionParameters, newStatus)
    }

    fun subscribeOnConnectionStatusChange(disposable: Disposable, handler: JupyterConnectionEvents) {
      ApplicationManager.getApplication().getMessageBus().connect(disposable).subscribe(TOPIC, handler)
    }
  }
}
