/*
 * Turns managed Jupyter server state changes into IDE notifications for the server's module
 * project. The package-installing, starting and stopped states produce nothing. A start error
 * posts an error notification. A finish posts the same informational message to both the Jupyter
 * group and the event-log group. A successful start posts the server URL twice: as a clickable
 * link in the Jupyter group, and as plain text with a browse action in the event log.
 */
package com.intellij.jupyter.py.connections.managed.server.listener

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerPackageInstalling
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStartError
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerController
import com.intellij.jupyter.py.connections.managed.server.JupyterServerProcessListener
import com.intellij.notification.BrowseNotificationAction
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.HtmlChunk

class JupyterServerStateChangeUserNotifier : JupyterServerProcessListener {

  override fun serverStateChanged(jupyterServerController: JupyterServerController, newState: JupyterServerState) {
    val project = jupyterServerController.serverInfo.module.project
    when (newState) {
      JupyterServerPackageInstalling -> {}
      is JupyterServerStarting -> {}
      is JupyterServerStarted -> onStarted(project, jupyterServerController)
      is JupyterServerStartError -> onError(project)
      is JupyterServerFinished -> onFinished(project, jupyterServerController.connectionHandler?.isProcessTerminated == true)
      JupyterServerStopped -> {}
    }
  }

  private fun onError(project: Project) {
    val content = JupyterBundle.message("jupyter.server.start.error")
    JupyterNotification.JUPYTER_NOTIFICATION_GROUP.createNotification(content, NotificationType.ERROR)
      .setDisplayId("jupyter.server.start.error")
      .notify(project)
  }

  /**
   * Picks the message and display id from destroyed, then sends an identical information
   * notification to each of the two groups.
   */
  private fun onFinished(project: Project, destroyed: Boolean) {
    val (message, displayId) = if (destroyed) {
      JupyterBundle.message("jupyter.server.stopped") to "jupyter.server.started"
    }
    else {
      JupyterBundle.message("jupyter.server.detached") to "jupyter.server.detached"
    }
    for (notificationGroup in listOf(JupyterNotification.JUPYTER_NOTIFICATION_GROUP, JupyterNotification.EVENT_LOG_NOTIFICATION_GROUP)) {
      notificationGroup.createNotification(message, NotificationType.INFORMATION)
        .setDisplayId(displayId)
        .notify(project)
    }
  }

  /**
   * Needs a connection handler with a location; the URL string built from it feeds both
   * notifications.
   */
  private fun onStarted(project: Project, jupyterServerController: JupyterServerController) {
    val connectionHandler: JupyterManagedServerProcessHandler? = jupyterServerController.connectionHandler
    val location = connectionHandler?.location
    // A null handler and a null location both end in error(), which throws IllegalStateException
    // out of serverStateChanged.
    val serverUrl = location?.toASCIIString() ?: error("Connection handler is null")

    // The plain message is kept for the event-log copy, which cannot rely on an HTML anchor.
    val messageWithoutLink = JupyterBundle.message("jupyter.server.started.at", serverUrl)

    // The anchor uses the URL as both href and visible text, so the link shows exactly the address
    // it opens.
    val link = HtmlChunk.tag("a").attr("href", serverUrl).addText(serverUrl).toString()
    val messageWithLink = JupyterBundle.message("jupyter.server.started.at", link)

    // URL_OPENING_LISTENER makes a click on the embedded anchor open the server URL.
    JupyterNotification.JUPYTER_NOTIFICATION_GROUP.createNotification(messageWithLink, NotificationType.INFORMATION)
      .setDisplayId("jupyter.server.started")
      .setListener(NotificationListener.URL_OPENING_LISTENER)
      .notify(project)

    // The event-log copy carries plain text and offers the same URL through a browse action.
    JupyterNotification.EVENT_LOG_NOTIFICATION_GROUP.createNotification(messageWithoutLink, NotificationType.INFORMATION)
      .setDisplayId("jupyter.server.started")
      .addAction(BrowseNotificationAction(JupyterBundle.message("Jupyter.open.in.browser"), serverUrl))
      .notify(project)
  }
}
