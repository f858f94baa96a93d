/*
 * Shows introspection text in a tab of the Jupyter tool window, creating the panel and tab on
 * first use and reusing them on later calls.
 */
package com.intellij.jupyter.core.jupyter.variables.introspect

import com.intellij.jupyter.core.jupyter.server.ui.getOrCreateJupyterToolWindow
import com.intellij.openapi.project.Project
import com.intellij.ui.content.Content

class JupyterIntrospectionManager {
  private var content: Content? = null

  fun updateIntrospectionInfo(project: Project, text: String) {
    val toolWindow = project.getOrCreateJupyterToolWindow()
    val contentManager = toolWindow.contentManager

    // A remembered tab that is no longer among the window's contents is ignored, so a new panel
    // and tab replace it.
    var textPanel = if (content in contentManager.contents) {
      content?.component as? JupyterIntrospectionPanel
    }
    else {
      null
    }

    if (textPanel == null) {
      textPanel = JupyterIntrospectionPanel(text)
      textPanel.createContent().also {
        contentManager.addContent(it)
        content = it
      }
    }
    else {
      textPanel.showIntrospectionInfo(text)
    }

    content?.let {
      contentManager.setSelectedContent(it)
    }

    // Scrolling waits until the window has been shown.
    toolWindow.show {
      textPanel?.scrollToStart()
    }
  }
}
