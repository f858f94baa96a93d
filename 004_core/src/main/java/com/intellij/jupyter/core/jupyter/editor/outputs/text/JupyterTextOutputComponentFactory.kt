/*
 * Creates and updates the component that shows a single Jupyter text output. createComponent fills
 * a new TextOutputComponent from the key and registers it with a stretch-and-squeeze width, a lazy
 * one-line preview and an execution count holder built from the key. match uses needsUpdating to
 * tell whether a later key differs, and updateComponent reloads the content and syncs that holder.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.text

import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterTextOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.createExecutionCountHolder
import com.intellij.jupyter.core.jupyter.editor.outputs.updateExecutionCountHolder
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory.WidthStretching.STRETCH_AND_SQUEEZE
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.text.StringUtil.escapeLineBreak
import com.intellij.openapi.util.text.StringUtil.shortenTextWithEllipsis
import com.intellij.psi.codeStyle.CodeStyleSettings.getDefaults

internal class JupyterTextOutputComponentFactory : NotebookOutputComponentFactory<TextOutputComponent, JupyterTextOutputDataKey> {
  override val componentClass = TextOutputComponent::class.java
  override val outputDataKeyClass = JupyterTextOutputDataKey::class.java
  
  /**
   * Gives COMPATIBLE when needsUpdating reports changed data, and SAME otherwise.
   */
  override fun match(component: TextOutputComponent, outputDataKey: JupyterTextOutputDataKey): NotebookOutputComponentFactory.Match =
    if (component.needsUpdating(outputDataKey)) NotebookOutputComponentFactory.Match.COMPATIBLE else NotebookOutputComponentFactory.Match.SAME

  override fun updateComponent(editor: EditorImpl, component: TextOutputComponent, outputDataKey: JupyterTextOutputDataKey) {
    component.setContent(outputDataKey)
    // Updates the holder that createComponent built from the key, fetched back from the component.
    outputDataKey.updateExecutionCountHolder(NotebookOutputComponentFactory.getExecutionCountHolder(component))
  }

  override fun createComponent(editor: EditorImpl, outputDataKey: JupyterTextOutputDataKey): NotebookOutputComponentFactory.CreatedComponent<TextOutputComponent> {
    val component = TextOutputComponent(editor)
    component.setContent(outputDataKey)
    // The preview clips twice at the Jupyter right margin. It clips first without an ellipsis,
    // then again with one after escapeLineBreak has turned the two joined lines into a single
    // line, since escaping adds characters. With no current data the preview is empty text.
    return NotebookOutputComponentFactory.CreatedComponent(component,
                            STRETCH_AND_SQUEEZE,
                            true,
                            true,
                            // one-line preview built from the first two lines of the output
                            { shortenTextWithEllipsis(escapeLineBreak(shortenTextWithEllipsis(component.currentData?.strings?.take(2)?.joinToString("\n") ?: "", getDefaults().getRightMargin(
                              JupyterLanguage)!!, 0, "")), getDefaults().getRightMargin(JupyterLanguage)!!, 0, true) },
                            outputDataKey.createExecutionCountHolder(),
                            component)
  }
}
