/*
 * Builds and refreshes notebook output components for plain text. A new component gets the output
 * text and a gutter painter showing the execution count. An existing one is reused: match reports
 * whether its contents differ, and updateComponent then resets the text and updates the gutter
 * painter's count. The lambda passed at creation turns the console's current text into a single
 * line no longer than the language's right margin.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.text

import com.intellij.jupyter.core.jupyter.editor.outputs.HasExecutionCount
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterTextOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.createGutterPainter
import com.intellij.jupyter.core.jupyter.editor.outputs.updateGutterPainter
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.codeStyle.CodeStyleSettings

import javax.swing.JComponent

class JupyterTextOutputComponentFactory : NotebookOutputComponentFactory<TextOutputComponent<*>, JupyterTextOutputDataKey> {
  override val componentClass: Class<TextOutputComponent<*>>
    get() = TextOutputComponent::class.java

  override val outputDataKeyClass: Class<JupyterTextOutputDataKey>
    get() = JupyterTextOutputDataKey::class.java

  /**
   * SAME means the component already shows this output, while COMPATIBLE means it can be reused
   * after updateComponent refreshes it.
   */
  override fun match(component: TextOutputComponent<*>, outputDataKey: JupyterTextOutputDataKey): NotebookOutputComponentFactory.Match {
    return if (component.needsUpdating(outputDataKey as NotebookOutputDataKey)) NotebookOutputComponentFactory.Match.COMPATIBLE else NotebookOutputComponentFactory.Match.SAME
  }

  override fun updateComponent(editor: EditorImpl, component: TextOutputComponent<*>, outputDataKey: JupyterTextOutputDataKey) {
    component.setTextContent(outputDataKey)
    // The gutter painter is the one registered for this component, so the execution count shown
    // beside it follows the new output.
    updateGutterPainter(outputDataKey as HasExecutionCount, NotebookOutputComponentFactory.getGutterPainter(component as JComponent))
  }

  override fun createComponent(editor: EditorImpl, output: JupyterTextOutputDataKey): NotebookOutputComponentFactory.CreatedComponent<TextOutputComponent<*>> {
    val component = TextOutputComponent.createComponent(editor)
    component.setTextContent(output)
    val gutterPainter = createGutterPainter(output as HasExecutionCount, 5)
    return NotebookOutputComponentFactory.CreatedComponent<TextOutputComponent<*>>(
      component,
      NotebookOutputComponentFactory.WidthStretching.STRETCH_AND_SQUEEZE,
      gutterPainter,
      true,
      true,
      {
        val maxLength = CodeStyleSettings.getDefaults().getRightMargin(JupyterLanguage)
        val console = component.console
        // Yields an empty string while the console or its editor has not been created yet.
        val text = console?.editor?.document?.text ?: ""
        // Escaping turns each line break into a two-character sequence, so the text is cut twice.
        // Example: with a margin of 120, a 300-character text is first cut to 120 with no marker;
        // once its line breaks are escaped it can exceed 120 again, and the second call shortens
        // it with an ellipsis.
        StringUtil.shortenTextWithEllipsis(StringUtil.escapeLineBreak(StringUtil.shortenTextWithEllipsis(text, maxLength, 0, "")), maxLength, 0, true)
      }
    )
  }
}
