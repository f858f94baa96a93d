// Stand-in for the host's UI DSL toggle button helpers: the selected state and a predicate on it.
package com.intellij.ui.dsl.builder

import com.intellij.ui.layout.ComponentPredicate
import javax.swing.JToggleButton

fun <T : JToggleButton> Cell<T>.selected(value: Boolean): Cell<T> = applyToComponent { isSelected = value }

val <T : JToggleButton> Cell<T>.selected: ComponentPredicate
  get() = object : ComponentPredicate() {
    override fun invoke(): Boolean = component.isSelected
    override fun addListener(listener: (Boolean) -> Unit) = component.addChangeListener { listener(component.isSelected) }
  }
