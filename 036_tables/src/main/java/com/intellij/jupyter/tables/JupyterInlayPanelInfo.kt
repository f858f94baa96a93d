/*
 * Describes a Jupyter table panel for the shared tables API: the given panel is the outer
 * component, and the output expression is resolved once, at construction, from the editor and the
 * cell's last line.
 */
package com.intellij.jupyter.tables

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.scientific.tables.api.DisposableDSPanelInfo
import com.intellij.scientific.tables.api.OutputPsiExpression
import javax.swing.JComponent
import javax.swing.JPanel
import kotlin.ranges.IntRange

class JupyterInlayPanelInfo(
  val mainPanel: JPanel,
  override val editor: EditorImpl?,
  override val cellLinesIntervalSupplier: (() -> IntRange?)?,
  val isInlay: Boolean = true,
  val insideNotebook: Boolean = true,
  val scrollPastLastLine: Boolean = false,
  val showBorder: Boolean = true
) : DisposableDSPanelInfo() {
  override val outerComponent: JComponent get() = mainPanel
  /**
   * The height argument is ignored; the inner scrollbar is enabled only when an editor is present.
   */
  override fun isInnerComponentScrollbarEnabled(additionalHeight: Int): Boolean = editor != null

  /**
   * Runs under a read action; the line is null when no supplier is given or when it returns no
   * interval.
   */
  override val outputExpression: OutputPsiExpression? = ReadAction.compute<OutputPsiExpression?, RuntimeException> {
    val endInclusive = cellLinesIntervalSupplier?.invoke()?.endInclusive
    getOutputExpression(editor, endInclusive)
  }
}
