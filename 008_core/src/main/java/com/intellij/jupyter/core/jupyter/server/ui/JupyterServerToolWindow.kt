/*
 * Helpers for the Jupyter tool window and server notices. The window is looked up by a fixed id
 * and registered on demand at the bottom of the IDE. Server tabs get a close listener bound to
 * their process handler. Start and stop are each reported to two notification groups: a balloon
 * and an event log entry.
 */
package com.intellij.jupyter.core.jupyter.server.ui

import com.intellij.execution.process.KillableProcessHandler
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notification.BrowseNotificationAction
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import org.jetbrains.annotations.Nls

/**
 * Lookup and registration both use this id, so they always refer to the same window.
 */
private const val JUPYTER_TOOL_WINDOW_ID = "Jupyter"

fun getJupyterToolWindow(project: Project): ToolWindow? = ToolWindowManager.getInstance(project).getToolWindow(JUPYTER_TOOL_WINDOW_ID)

/**
 * Registers the window only when the lookup by id finds none; closable tabs are allowed.
 */
fun getOrCreateJupyterToolWindow(project: Project): ToolWindow {
  val toolWindowManager = ToolWindowManager.getInstance(project)
  val window = (toolWindowManager.getToolWindow(JUPYTER_TOOL_WINDOW_ID)
                ?: toolWindowManager.registerToolWindow(RegisterToolWindowTask(
                  id = JUPYTER_TOOL_WINDOW_ID,
                  anchor = ToolWindowAnchor.BOTTOM,
                  canCloseContent = true)))
  // The icon is set on every call, including when the window already existed.
  window.setIcon(JupyterCoreIcons.JupyterToolWindow)
  return window
}

fun attachJupyterServerContentCloseListener(content: Content,
                               project: Project,
                               @Nls sessionName: String,
                               handler: KillableProcessHandler) {
  // The instance is not kept; constructing it is what binds it to the content.
  JupyterServerContentCloseListener(content, project, sessionName, handler)
}

/**
 * Posts a linked balloon plus an event log entry with a browser action.
 */
fun notifyJupyterServerStarted(project: Project, connectionParameters: JupyterConnectionParameters) {
  val initialUri = connectionParameters.uri
  val url = initialUri.toASCIIString()
  // The shared URL comes from the HTTP parameters and is used as the link target. The shown text
  // stays the plain ASCII URI.
  val shareableUrl = connectionParameters.httpParams.toUrl()
  val message = JupyterBundle.message("jupyter.server.started.at", url)
  // Same message key, but the argument is an HTML anchor; URL_OPENING_LISTENER below opens it on
  // click.
  val messageWithUrl = JupyterBundle.message("jupyter.server.started.at",
                                             HtmlChunk.tag("a").attr("href", shareableUrl).addText(url).toString())
  JupyterNotification.JUPYTER_NOTIFICATION_GROUP.createNotification(messageWithUrl, NotificationType.INFORMATION)
    .setListener(NotificationListener.URL_OPENING_LISTENER).notify(project)
  // The event log entry has plain text; opening is done through the attached browse action
  // instead.
  JupyterNotification.EVENT_LOG_NOTIFICATION_GROUP.createNotification(message, NotificationType.INFORMATION)
    .addAction(BrowseNotificationAction(JupyterBundle.message("Jupyter.open.in.browser"), shareableUrl))
    .notify(project)
}

/**
 * Posts the same stopped message to both groups, in the order listed.
 */
fun notifyJupyterServerTerminated(project: Project) {
  for (it in listOf(
    JupyterNotification.JUPYTER_NOTIFICATION_GROUP,
    JupyterNotification.EVENT_LOG_NOTIFICATION_GROUP
  )) {
    it.createNotification(JupyterBundle.message("jupyter.server.stopped"), NotificationType.INFORMATION)
      .notify(project)
  }
}
