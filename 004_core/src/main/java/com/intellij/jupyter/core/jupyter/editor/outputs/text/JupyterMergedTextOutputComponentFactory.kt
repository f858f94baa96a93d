/*
 * Builds and refreshes the output component that shows several text outputs of a cell merged into
 * one console view. createComponent makes a MergedTextOutputComponent, fills it with setContent
 * and wraps it with a stretch-and-squeeze width, a lazy one-line preview and a null execution
 * count holder. Later, match compares a new key against that component, and updateComponent pushes
 * the key into the same component and syncs the count holder kept for it.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.text

import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterMergedTextOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.updateExecutionCountHolder
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory.WidthStretching.STRETCH_AND_SQUEEZE
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.text.StringUtil.escapeLineBreak
import com.intellij.openapi.util.text.StringUtil.shortenTextWithEllipsis
import com.intellij.psi.codeStyle.CodeStyleSettings.getDefaults

internal class JupyterMergedTextOutputComponentFactory : NotebookOutputComponentFactory<MergedTextOutputComponent, JupyterMergedTextOutputDataKey> {
  override val componentClass = MergedTextOutputComponent::class.java
  override val outputDataKeyClass = JupyterMergedTextOutputDataKey::class.java
  
  /**
   * Gives COMPATIBLE when needsUpdating reports that the key differs from what the component
   * shows, and SAME otherwise.
   */
  override fun match(component: MergedTextOutputComponent, outputDataKey: JupyterMergedTextOutputDataKey): NotebookOutputComponentFactory.Match =
    if (component.needsUpdating(outputDataKey)) NotebookOutputComponentFactory.Match.COMPATIBLE else NotebookOutputComponentFactory.Match.SAME

  override fun updateComponent(editor: EditorImpl, component: MergedTextOutputComponent, outputDataKey: JupyterMergedTextOutputDataKey) {
    component.setContent(outputDataKey)
    // The holder is fetched back from the component, since createComponent hands over null for it.
    outputDataKey.updateExecutionCountHolder(NotebookOutputComponentFactory.getExecutionCountHolder(component))
  }

  override fun createComponent(editor: EditorImpl, outputDataKey: JupyterMergedTextOutputDataKey): NotebookOutputComponentFactory.CreatedComponent<MergedTextOutputComponent> {
    val component = MergedTextOutputComponent(editor)
    component.setContent(outputDataKey)
    // The preview lambda clips the joined text to the Jupyter right margin without an ellipsis. It
    // then escapes line breaks so the text fits on one line, and clips again with an ellipsis
    // because escaping adds characters. For example, lines "x = 1" and "y" become the literal text
    // x = 1\ny, and with no current data or outputs the preview is empty.
    return NotebookOutputComponentFactory.CreatedComponent(component,
                            STRETCH_AND_SQUEEZE,
                            true,
                            true,
                            // one-line preview built from the first two lines of the first text output
                            { shortenTextWithEllipsis(escapeLineBreak(shortenTextWithEllipsis(component.currentData?.textOutputs?.firstOrNull()?.strings?.take(2)?.joinToString("\n") ?: "", getDefaults().getRightMargin(
                              JupyterLanguage)!!, 0, "")), getDefaults().getRightMargin(JupyterLanguage)!!, 0, true) },
                            null,
                            component)
  }
}
