/*
 * Turns Jupyter server start and stop events into user notifications in two groups, the main
 * Jupyter group and the event log group. On start, the main group gets a message with an HTML
 * link, and the event log gets the plain message plus a browser action. On stop, one message is
 * chosen by whether the server was destroyed or detached, and it is posted unchanged to both
 * groups.
 */
package com.intellij.jupyter.core.jupyter.server.ui

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification.EVENT_LOG_NOTIFICATION_GROUP
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification.JUPYTER_NOTIFICATION_GROUP
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerProcessListener
import com.intellij.notification.BrowseNotificationAction
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType.INFORMATION
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.HtmlChunk
import java.net.URI

/**
 * Every notification this listener raises is posted to this project.
 */
class JupyterServerStateChangeUserNotifier(val project: Project) : JupyterServerProcessListener {

  override fun serverStarted(jupyterServerExecution: JupyterServerExecution,
                             connectionParameters: JupyterConnectionParameters) {
    val initialUri: URI = connectionParameters.uri
    val initialUriString = initialUri.toASCIIString()
    // The link text shows the initial URI while the href and the browse action use this URL built
    // from the HTTP parameters, so the visible address and the opened address can differ.
    val shareableUri: String = connectionParameters.httpParams.toUrl()
    val message = JupyterBundle.message("jupyter.server.started.at", initialUriString)
    // Same message key as above, but its argument is an anchor tag whose text is the initial URI,
    // so the balloon shows a clickable address.
    val messageWithURL =
      JupyterBundle.message("jupyter.server.started.at",
                            HtmlChunk.tag("a").attr("href", shareableUri).addText(initialUriString).toString())

    JupyterNotification.JUPYTER_NOTIFICATION_GROUP
      .createNotification(
        messageWithURL,
        INFORMATION,
      )
      .setDisplayId("jupyter.server.started")
      .setListener(NotificationListener.URL_OPENING_LISTENER)
      .notify(project)

    // The event log entry carries no markup; the browser action on it opens the shareable URL
    // instead.
    JupyterNotification.EVENT_LOG_NOTIFICATION_GROUP
      .createNotification(
        message,
        INFORMATION,
      )
      .setDisplayId("jupyter.server.started")
      .addAction(BrowseNotificationAction(JupyterBundle.message("Jupyter.open.in.browser"), shareableUri))
      .notify(project)
  }

  override fun serverStopped(config: JupyterRuntimeManagedServerInfo, isDestroyed: Boolean) {

    // isDestroyed true gives the stopped message, false gives the detached message.
    val (message, displayId) = if (isDestroyed)
      JupyterBundle.message("jupyter.server.stopped") to "jupyter.server.started"
    else
      JupyterBundle.message("jupyter.server.detached") to "jupyter.server.detached"
    listOf(JUPYTER_NOTIFICATION_GROUP, EVENT_LOG_NOTIFICATION_GROUP).forEach {
      it.createNotification(
        message,
        INFORMATION,
      ).setDisplayId(displayId).notify(project)
    }
  }


}
