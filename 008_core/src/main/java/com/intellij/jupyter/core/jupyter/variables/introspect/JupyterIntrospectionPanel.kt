/*
 * Tool-window panel that shows read-only introspection text in a scroll pane. Each
 * showIntrospectionInfo call replaces the whole contents, and createContent wraps the panel as a
 * tab that is disposed with it.
 */
package com.intellij.jupyter.core.jupyter.variables.introspect

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory

import javax.swing.BorderFactory
import javax.swing.JScrollPane

internal class JupyterIntrospectionPanel(text: String) : SimpleToolWindowPanel(false), Disposable {
  private var scrollPane: JScrollPane? = null

  init {
    showIntrospectionInfo(text)
  }

  fun showIntrospectionInfo(text: String) {
    // Clearing first keeps a single scroll pane, so a refill from the manager does not stack
    // views.
    removeAll()
    val initLabel = JBTextArea().apply {
      this.text = reformatIntrospectionText(text)
      border = BorderFactory.createEmptyBorder(20, 20, 0, 0)
      isEditable = false
    }
    // The scroll pane is kept so that scrollToStart can reset its vertical bar to the top.
    scrollPane = ScrollPaneFactory.createScrollPane(initLabel, true)
    add(scrollPane)
    repaint()
  }

  fun scrollToStart() {
    scrollPane?.verticalScrollBar?.value = 0
  }

  fun createContent(): Content {
    val contentFactory = ContentFactory.getInstance()
    val content = contentFactory.createContent(this, JupyterBundle.message("jupyter.introspection"), true)
    content.component = this
    content.setShouldDisposeContent(true);
    // The content is disposed along with this panel.
    Disposer.register(this, content)
    return content;
  }

  override fun dispose() {
  }
}
