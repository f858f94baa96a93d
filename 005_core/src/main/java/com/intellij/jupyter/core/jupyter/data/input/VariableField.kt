package com.intellij.jupyter.core.jupyter.data.input

import javax.swing.JTextField

/**
 * The text field of the variable-name popup; an invalid name is shown with an error outline.
 */
internal class VariableField(text: String?) : JTextField(text) {
  fun errorView() {
    // The look and feel reads this client property; repaint shows the outline at once.
    putClientProperty("JComponent.outline", "error")
    repaint()
  }
}
