// Stand-in for the host's UI DSL combo box binding: the selected item follows a property and sets it.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.ui.ComboBox

fun <T, C : ComboBox<T>> Cell<C>.bindItem(property: ObservableMutableProperty<T>): Cell<C> = applyToComponent {
  selectedItem = property.get()
  property.afterChange { if (selectedItem != it) selectedItem = it }
  @Suppress("UNCHECKED_CAST")
  addItemListener { if (property.get() != selectedItem) property.set(selectedItem as T) }
}

/** The same for a plain property: the item is read on reset and written on apply. */
@JvmName("bindItemToProperty")
@Suppress("UNCHECKED_CAST")
fun <T, C : ComboBox<T>> Cell<C>.bindItem(prop: kotlin.reflect.KMutableProperty0<T?>): Cell<C> =
  bind({ it.selectedItem as T? }, { c, v -> c.selectedItem = v }, MutableProperty(prop::get, prop::set))

/** The same for a property that may hold no item. */
@JvmName("bindNullableItem")
fun <T, C : ComboBox<T>> Cell<C>.bindItem(property: ObservableMutableProperty<T?>): Cell<C> = applyToComponent {
  selectedItem = property.get()
  property.afterChange { if (selectedItem != it) selectedItem = it }
  @Suppress("UNCHECKED_CAST")
  addItemListener { if (property.get() != selectedItem) property.set(selectedItem as T?) }
}
