package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent
import javax.swing.plaf.basic.BasicPanelUI

/**
 * The UI delegate of a data-input cell's drop toolbar: the panel takes the editor's background, so
 * it blends into the cell it is shown in.
 */
internal class DndToolBarPanelUI(private val editor: EditorImpl) : BasicPanelUI() {
  override fun installUI(c: JComponent) {
    super.installUI(c)
    // Set after super.installUI, which would otherwise install the default panel background. The
    // color is read once; later editor changes aren't followed.
    c.background = editor.backgroundColor
  }
}
