/*
 * Renders markdown cell output as a `JupyterMarkdownHtmlPane`. The markdown source is stored as a
 * Swing client property keyed by the factory instance itself. `match` compares that stored string
 * with an incoming key's markdown, so a pane is kept only while its text is unchanged.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.jupyter.editor.markdown.JupyterMarkdownHtmlPane
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.impl.EditorImpl

import javax.swing.JComponent

class JupyterMarkdownOutputComponentFactory : NotebookOutputComponentFactory<JComponent, JupyterMarkdownOutputDataKey> {
  override val componentClass: Class<JComponent> = JComponent::class.java

  override val outputDataKeyClass: Class<JupyterMarkdownOutputDataKey> = JupyterMarkdownOutputDataKey::class.java

  override fun match(component: JComponent, outputDataKey: JupyterMarkdownOutputDataKey): NotebookOutputComponentFactory.Match {
    // A missing or non-String property becomes null and counts as a mismatch against a non-null
    // markdown.
    val text = component.getClientProperty(this) as? String
    return if (text != outputDataKey.markdown) NotebookOutputComponentFactory.Match.NONE else NotebookOutputComponentFactory.Match.SAME
  }

  /**
   * Left empty, so a matched pane keeps the content it was created with.
   */
  override fun updateComponent(editor: EditorImpl, component: JComponent, outputDataKey: JupyterMarkdownOutputDataKey) {
  }

  override fun createComponent(editor: EditorImpl, outputDataKey: JupyterMarkdownOutputDataKey): NotebookOutputComponentFactory.CreatedComponent<JComponent> {
    val pane: JComponent = JupyterMarkdownHtmlPane(editor, outputDataKey.markdown)
    // Saves the exact source text for later equality checks in `match`.
    pane.putClientProperty(this, outputDataKey.markdown)

    // No disposable is supplied, so nothing here is registered for disposal with the pane.
    return NotebookOutputComponentFactory.CreatedComponent(
      pane,
      NotebookOutputComponentFactory.WidthStretching.STRETCH_AND_SQUEEZE,
      false,
      false,
      JupyterMarkdownOutputComponentFactoryCreateComponentClosure,
      disposable = null,
    )
  }
}
