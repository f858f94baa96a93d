// Stand-in for the host's UI DSL bindings of check boxes, radio buttons and int text fields to settings.
package com.intellij.ui.dsl.builder

import com.intellij.ui.components.JBTextField
import javax.swing.JToggleButton
import kotlin.reflect.KMutableProperty0

fun <T : JToggleButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> =
  bind({ it.isSelected }, { c, v -> c.isSelected = v }, MutableProperty(getter, setter))

fun <T : JToggleButton> Cell<T>.bindSelected(prop: KMutableProperty0<Boolean>): Cell<T> = bindSelected(prop::get, prop::set)

/** Two-way: the check box follows the property, and the property the check box. */
fun <T : JToggleButton> Cell<T>.bindSelected(property: com.intellij.openapi.observable.properties.ObservableMutableProperty<Boolean>): Cell<T> = applyToComponent {
  isSelected = property.get()
  property.afterChange { if (isSelected != it) isSelected = it }
  addItemListener { if (property.get() != isSelected) property.set(isSelected) }
}

/**
 * Text that is not an int silently keeps the old value in this stub; the platform's binding
 * validates the input.
 */
fun <T : JBTextField> Cell<T>.bindIntText(getter: () -> Int, setter: (Int) -> Unit): Cell<T> =
  bind({ it.text.trim().toIntOrNull() ?: getter() }, { c, v -> c.text = v.toString() }, MutableProperty(getter, setter))

fun <T : JBTextField> Cell<T>.bindIntText(prop: KMutableProperty0<Int>): Cell<T> = bindIntText(prop::get, prop::set)
