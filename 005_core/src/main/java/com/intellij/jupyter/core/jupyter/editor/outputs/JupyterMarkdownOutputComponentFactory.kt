/*
 * Shows a markdown output as a JupyterMarkdownHtmlPane and reuses the pane while the markdown text
 * is unchanged. The raw markdown is stored as a client property keyed by this factory instance and
 * compared in match.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.jupyter.editor.markdown.JupyterMarkdownHtmlPane
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent

class JupyterMarkdownOutputComponentFactory : NotebookOutputComponentFactory<JComponent, JupyterMarkdownOutputDataKey> {
  override val componentClass = JComponent::class.java
  override val outputDataKeyClass = JupyterMarkdownOutputDataKey::class.java

  override fun match(component: JComponent, outputDataKey: JupyterMarkdownOutputDataKey): Match {
    // A missing or non-string property counts as different and gives NONE.
    return if ((component.getClientProperty(this) as? String) != outputDataKey.markdown) {
      Match.NONE
    } else {
      Match.SAME
    }
  }

  /**
   * Left empty: match returns only SAME or NONE, so a changed output gets a new pane instead.
   */
  override fun updateComponent(editor: EditorImpl, component: JComponent, outputDataKey: JupyterMarkdownOutputDataKey) {
  }

  override fun createComponent(editor: EditorImpl, outputDataKey: JupyterMarkdownOutputDataKey): CreatedComponent<JComponent> {
    val jupyterMarkdownHtmlPane = JupyterMarkdownHtmlPane(editor, outputDataKey.markdown)
    // match reads this property; without it, every existing pane would compare as different and be
    // rebuilt.
    jupyterMarkdownHtmlPane.putClientProperty(this, outputDataKey.markdown)
    return CreatedComponent(
      jupyterMarkdownHtmlPane,
      WidthStretching.STRETCH_AND_SQUEEZE,
      focusable = false,
      needSelectionBorder = false,
      JupyterMarkdownOutputComponentFactoryCreateComponentClosure
    )
  }
}
