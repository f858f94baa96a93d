// Stand-in for the host tables plug-in's description of the panel a table is shown in, disposed with it.
package com.intellij.scientific.tables.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent

abstract class DisposableDSPanelInfo : Disposable {
  abstract val editor: EditorImpl?
  abstract val outerComponent: JComponent
  abstract val outputExpression: OutputPsiExpression?
  /** The lines of the cell the table belongs to, when it is shown in a notebook. */
  open val cellLinesIntervalSupplier: (() -> IntRange?)? get() = null
  open fun isInnerComponentScrollbarEnabled(additionalHeight: Int): Boolean = false

  /** The expression on the given line of the editor's document: that line's text, if not blank. */
  protected fun getOutputExpression(editor: Editor?, line: Int?): OutputPsiExpression? {
    val document = editor?.document ?: return null
    if (line == null || line < 0 || line >= document.lineCount) return null
    val text = document.getText(com.intellij.openapi.util.TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line))).trim()
    return if (text.isEmpty()) null else OutputPsiExpression(text)
  }

  override fun dispose() {}
}
