/*
 * Manages the project's Jupyter tool window, docked at the bottom, and the notifications shown
 * when a server starts, stops or detaches. The window is looked up and registered under one fixed
 * id, so every lookup finds the window that the first registration created. A start is announced
 * twice: as a balloon with a clickable link and as an event-log entry with a browse action.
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

private const val JUPYTER_TOOL_WINDOW_ID: String = "Jupyter"

/**
 * Returns null when no window with this id is registered, and never registers one itself.
 */
internal fun getJupyterToolWindow(project: Project): ToolWindow? = ToolWindowManager.getInstance(project)
  .getToolWindow(JUPYTER_TOOL_WINDOW_ID)

internal fun getOrCreateJupyterToolWindow(project: Project): ToolWindow {
  val toolWindowManager = ToolWindowManager.getInstance(project)
  // The window is registered only when the lookup fails, so repeated calls reuse one window and
  // never add a duplicate.
  val toolWindow = toolWindowManager.getToolWindow(JUPYTER_TOOL_WINDOW_ID)
                   ?: toolWindowManager.registerToolWindow(RegisterToolWindowTask(id = JUPYTER_TOOL_WINDOW_ID,
                                                                                  anchor = ToolWindowAnchor.BOTTOM,
                                                                                  canCloseContent = true))
  // The icon is set on every call, including when the window already existed.
  toolWindow.icon = JupyterCoreIcons.JupyterToolWindow
  return toolWindow
}

internal fun attachJupyterServerContentCloseListener(
  content: Content,
  project: Project,
  @Nls sessionName: String,
  handler: KillableProcessHandler,
) {
  // Created only for its side effect of attaching to the content
  JupyterServerContentCloseListener(content, project, sessionName, handler)
}

internal fun notifyJupyterServerStarted(project: Project, connectionParameters: JupyterConnectionParameters) {
  val initialUri = connectionParameters.uri
  val initialUriString = initialUri.toASCIIString()
  // The server has two addresses here: the link text shows the initial URI, while the href and the
  // browse action use the URL built from httpParams.
  val shareableUri = connectionParameters.httpParams.toUrl()

  val message = JupyterBundle.message("jupyter.server.started.at", initialUriString)
  val messageWithURL = JupyterBundle.message("jupyter.server.started.at", HtmlChunk.tag("a").attr("href", shareableUri).addText(initialUriString).toString())

  // URL_OPENING_LISTENER makes a click on the anchor in messageWithURL open the shareable URL.
  JupyterNotification.JUPYTER_NOTIFICATION_GROUP.createNotification(messageWithURL, NotificationType.INFORMATION)
    .setDisplayId("jupyter.server.started")
    .setListener(NotificationListener.URL_OPENING_LISTENER)
    .notify(project)
  JupyterNotification.EVENT_LOG_NOTIFICATION_GROUP.createNotification(message, NotificationType.INFORMATION)
    .setDisplayId("jupyter.server.started")
    .addAction(BrowseNotificationAction(JupyterBundle.message("Jupyter.open.in.browser"), shareableUri))
    .notify(project)
}

internal fun notifyJupyterServerTerminated(project: Project, isDestroyed: Boolean) {
  // True gives the stopped message and false the detached one; in both cases the display id
  // matches the bundle key.
  val (message, displayId) = if (isDestroyed) {
    JupyterBundle.message("jupyter.server.stopped") to "jupyter.server.stopped"
  } else {
    JupyterBundle.message("jupyter.server.detached") to "jupyter.server.detached"
  }

  listOf(JupyterNotification.JUPYTER_NOTIFICATION_GROUP, JupyterNotification.EVENT_LOG_NOTIFICATION_GROUP).forEach {
    it.createNotification(message, NotificationType.INFORMATION).setDisplayId(displayId).notify(project)
  }
}
