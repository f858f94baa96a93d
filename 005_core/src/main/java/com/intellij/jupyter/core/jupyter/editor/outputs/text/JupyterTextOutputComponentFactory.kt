/*
 * Builds and refreshes notebook output components that show text outputs described by a
 * JupyterTextOutputDataKey. The notebook calls match first: a component that reports it needs
 * updating is COMPATIBLE and is reused through updateComponent, and one that does not is SAME.
 * Both creating and updating set the component's content and keep its gutter painter in step with
 * the same key. createComponent also supplies a lambda that turns the component's current data
 * into a short one-line summary.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.text

import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterTextOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.createGutterPainter
import com.intellij.jupyter.core.jupyter.editor.outputs.updateGutterPainter
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.codeStyle.CodeStyleSettings

class JupyterTextOutputComponentFactory : NotebookOutputComponentFactory<TextOutputComponent, JupyterTextOutputDataKey> {
  override val componentClass: Class<TextOutputComponent> = TextOutputComponent::class.java
  override val outputDataKeyClass: Class<JupyterTextOutputDataKey> = JupyterTextOutputDataKey::class.java
  override fun match(component: TextOutputComponent, outputDataKey: JupyterTextOutputDataKey): Match {
    return if (component.needsUpdating(outputDataKey)) Match.COMPATIBLE else Match.SAME
  }

  override fun updateComponent(editor: EditorImpl, component: TextOutputComponent, outputDataKey: JupyterTextOutputDataKey) {
    component.setContent(outputDataKey)
    // The existing component's painter is updated in place, so a reused component keeps its gutter
    // painter.
    updateGutterPainter(outputDataKey, getGutterPainter(component))
  }

  override fun createComponent(editor: EditorImpl, output: JupyterTextOutputDataKey): NotebookOutputComponentFactory.CreatedComponent<TextOutputComponent> {
    val component = TextOutputComponent(editor)
    component.setContent(output)
    val gutterPainter = createGutterPainter(output, 5)
    // The summary joins at most the first two strings, so ["a","b","c"] gives "a", a newline, then
    // "b". It then cuts the text to the right margin, escapes line breaks so it fits on one line,
    // and cuts again, because escaping makes the text longer. If the current data is not a text
    // key, the summary starts from an empty string.
    return NotebookOutputComponentFactory.CreatedComponent(component, NotebookOutputComponentFactory.WidthStretching.STRETCH_AND_SQUEEZE, gutterPainter, true, true) {
      val codeStyleSettings = CodeStyleSettings.getDefaults()
      val maxLength = codeStyleSettings.getRightMargin(JupyterLanguage)
      StringUtil.shortenTextWithEllipsis(
        StringUtil.escapeLineBreak(StringUtil.shortenTextWithEllipsis((component.currentData as? JupyterTextOutputDataKey)?.strings?.take(
          2)?.joinToString("\n") ?: "", maxLength, 0, "")), maxLength, 0, true)
    }
  }
}
