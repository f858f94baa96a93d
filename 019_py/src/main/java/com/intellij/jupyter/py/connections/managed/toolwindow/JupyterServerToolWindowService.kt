/*
 * A project-level service that creates, finds and removes the Jupyter tool window tabs showing
 * managed server logs. Each tab is matched to a server through the
 * JupyterManagedServerInfoComponent it holds: by equal runtime info when a tab is reused, and by
 * config id when a connection setting is removed. setupTabInToolbar is the entry point: it reuses
 * or creates a tab, attaches the process handler to the tab's console, adds a close listener and
 * posts a "starting" notification. The message bus subscription is tied to this service's
 * lifetime.
 */
package com.intellij.jupyter.py.connections.managed.toolwindow

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.listeners.JupyterConnectionSettingsListener
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.server.ui.attachJupyterServerContentCloseListener
import com.intellij.jupyter.core.jupyter.server.ui.getOrCreateJupyterToolWindow
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import javax.swing.JComponent

@Service(Service.Level.PROJECT)
class JupyterServerToolWindowService(val project: Project) : Disposable {
  init {
    // Connecting with this service as the parent disposable ends the subscription when the service
    // is disposed.
    val connection = project.messageBus.connect(this)
    connection.subscribe(JupyterConnectionSettingsManager.JUPYTER_CONFIGS_TOPIC, object : JupyterConnectionSettingsListener {
      override fun connectionRemoved(config: JupyterServerConfig) {
        val toolWindow = getOrCreateJupyterToolWindow(project)
        val manager = toolWindow.contentManager
        // Collects every tab whose server's configId equals the removed config's id; tabs holding
        // other components give null and are kept.
        val forRemove = manager.contents.filter { getManagedComponent(it)?.runConfig?.configId == config.id }
        forRemove.forEach {
          // Passing true disposes the removed content, along with whatever was registered under
          // it.
          manager.removeContent(it, true)
        }
      }
    })
  }

  override fun dispose() {}

  fun getServerInfoTab(config: JupyterRuntimeManagedServerInfo): Content? {
    val toolWindow = getOrCreateJupyterToolWindow(project)
    val manager = toolWindow.contentManager
    // A tab is reused only when its runConfig is equal to the given config; otherwise this returns
    // null and the caller creates a new tab.
    return manager.contents.firstOrNull {
      getManagedComponent(it)?.runConfig == config
    }
  }

  fun createServerInfoTab(config: JupyterRuntimeManagedServerInfo): Content? {
    val toolWindow = getOrCreateJupyterToolWindow(project)
    val manager = toolWindow.contentManager
    val component = JupyterManagedServerInfoComponent(project, config)
    Disposer.register(this, component)
    val content = ContentFactory.getInstance().createContent(component, config.displayName, true)
    content.isCloseable = true
    // Making the content a disposal parent ties the component and its console to the tab's
    // lifetime.
    Disposer.register(content, component)
    // Index 0 puts the new server tab first in the tool window.
    manager.addContent(content, 0)
    return content
  }

  fun setupTabInToolbar(handler: JupyterManagedServerProcessHandler, config: JupyterRuntimeManagedServerInfo) {
    // A tab that already exists for this exact runtime info is reused, so a restart shows its log
    // in the same place.
    val content = getServerInfoTab(config) ?: createServerInfoTab(config)
    if (content != null) {
      val component = getManagedComponent(content)
      // The safe call skips attaching when the tab's component is not a managed server panel.
      component?.attachProcess(handler)
      val name = config.displayName
      attachJupyterServerContentCloseListener(content, project, name, handler)
    }
    // Posted on every call, after the tab has been prepared.
    notifyServerStarting()
  }

  private fun notifyServerStarting() {
    JupyterNotification.JUPYTER_NOTIFICATION_GROUP
      .createNotification(JupyterBundle.message("jupyter.server.starting.notification"), NotificationType.INFORMATION)
      .setDisplayId("jupyter.server.starting")
      .notify(project)
  }

  /**
   * Gives null for tabs holding any other component, which every lookup here treats as a
   * non-match.
   */
  private fun getManagedComponent(content: Content) = content.component as? JupyterManagedServerInfoComponent
}
