/*
 * Project-level service that shows introspection text in the Jupyter tool window. It keeps one
 * introspection tab and refills it while that tab is still open.
 */
package com.intellij.jupyter.core.jupyter.variables.introspect

import com.intellij.jupyter.core.jupyter.server.ui.getOrCreateJupyterToolWindow
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.ui.content.Content

@Service(Service.Level.PROJECT)
class JupyterIntrospectionManager(private val project: Project) {
  /**
   * Holds the last content this service added. It can be stale if the user closed that tab, hence
   * the contains check.
   */
  private var content: Content? = null

  fun updateIntrospectionInfo(text: String) {
    val toolWindow = getOrCreateJupyterToolWindow(project)
    val contentManager = toolWindow.contentManager

    // Reuse the existing panel if its content is still shown, otherwise create a new one
    val textPanel = (if (contentManager.contents.contains(content)) {
      content?.component as? JupyterIntrospectionPanel
    } else {
      null
    })?.also {
      it.showIntrospectionInfo(text)
    } ?: JupyterIntrospectionPanel(text).also { panel ->
      val newContent = panel.createContent()
      contentManager.addContent(newContent)
      content = newContent
    }

    content?.let {
      contentManager.setSelectedContent(it)
    }

    // Scrolling runs in the show callback, so the text starts at the top once the window appears.
    toolWindow.show {
      textPanel.scrollToStart()
    }
  }
}
