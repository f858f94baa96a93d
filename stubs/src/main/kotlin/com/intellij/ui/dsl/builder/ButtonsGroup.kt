// Stand-in for the host's UI DSL buttons group: radio buttons of which the one matching the bound value is selected.
package com.intellij.ui.dsl.builder

import com.intellij.ui.layout.ComponentPredicate
import javax.swing.ButtonGroup
import javax.swing.JRadioButton

/**
 * Radio buttons join one Swing button group along with their values. bindValue selects the button
 * whose value equals the getter's, and adds reset, apply and modified checks to the panel.
 */
class ButtonsGroup internal constructor(private val panel: Panel) {
  private val group = ButtonGroup()
  private val buttons = mutableListOf<Pair<JRadioButton, Any?>>()

  internal fun add(button: JRadioButton, value: Any?) {
    group.add(button)
    buttons += button to value
  }

  private fun selectedValue(): Any? = buttons.firstOrNull { it.first.isSelected }?.second

  internal fun <T> bindValue(getter: () -> T, setter: (T) -> Unit): ButtonsGroup = apply {
    fun select() = buttons.firstOrNull { it.second == getter() }?.first?.let { it.isSelected = true }
    select()
    panel.onReset { select() }
    @Suppress("UNCHECKED_CAST")
    panel.onApply { if (buttons.any { it.first.isSelected }) setter(selectedValue() as T) }
    panel.onIsModified { buttons.any { it.first.isSelected } && selectedValue() != getter() }
  }

  fun <T> bind(getter: () -> T, setter: (T) -> Unit): ButtonsGroup = bindValue(getter, setter)
  fun enabledIf(predicate: ComponentPredicate): ButtonsGroup = apply { panel.enabledIf(predicate) }
  fun visibleIf(predicate: ComponentPredicate): ButtonsGroup = apply { panel.visibleIf(predicate) }
}

fun <T> ButtonsGroup.bind(getter: () -> T, setter: (T) -> Unit): ButtonsGroup = bindValue(getter, setter)
