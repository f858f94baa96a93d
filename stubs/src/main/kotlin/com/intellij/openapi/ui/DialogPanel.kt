// Stand-in for the host's dialog panel: a Swing panel that applies, resets and validates the bindings of its form.
package com.intellij.openapi.ui

import com.intellij.openapi.ui.validation.DialogValidation
import java.awt.LayoutManager
import javax.swing.JComponent
import javax.swing.JPanel

open class DialogPanel(layout: LayoutManager? = null) : JPanel(layout) {
  val applyCallbacks: MutableList<() -> Unit> = mutableListOf()
  val resetCallbacks: MutableList<() -> Unit> = mutableListOf()
  val isModifiedCallbacks: MutableList<() -> Boolean> = mutableListOf()
  val validateCallbacks: MutableList<() -> ValidationInfo?> = mutableListOf()
  val validationsOnInput: MutableMap<JComponent, MutableList<DialogValidation>> = mutableMapOf()

  fun apply() = applyCallbacks.forEach { it() }
  fun reset() = resetCallbacks.forEach { it() }
  fun isModified(): Boolean = isModifiedCallbacks.any { it() }
  fun validateAll(): List<ValidationInfo> = validateCallbacks.mapNotNull { it() }
}
