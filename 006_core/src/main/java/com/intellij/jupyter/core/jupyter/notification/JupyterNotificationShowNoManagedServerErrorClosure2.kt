/*
 * Shaped as a suspend function value so it can be handed to code that runs it in a coroutine; the
 * scope argument is not used. Each call builds a new error notification in the "Jupyter" group and
 * shows it for the given project.
 */
package com.intellij.jupyter.core.jupyter.notification

import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

// Notifies that no managed server runner was found and offers to open the plugin settings
internal class JupyterNotificationShowNoManagedServerErrorClosure2(private val project: Project) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val notification = Notification(
      "Jupyter",
      JupyterBundle.message("notification.server.runner.not.found.title"),
      JupyterBundle.message("notification.server.runner.not.found.content"),
      NotificationType.ERROR)

    notification.setDisplayId("server.runner.not.found")

    // Clicking the action expires the notification, then opens the plugin settings with an empty
    // plugin list.
    notification.addAction(NotificationAction.createSimpleExpiring(JupyterBundle.message("notification.server.runner.not.found.action.configure")) {
      PluginManagerConfigurable.showPluginConfigurable(project, emptyList())
    })

    notification.notify(project)
  }
}
