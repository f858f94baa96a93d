// Stand-in for the host's UI DSL text field bindings: columns and text bound to a getter and setter or a property.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

fun <T : JTextField> Cell<T>.columns(columns: Int): Cell<T> = applyToComponent { this.columns = columns }

fun <T : JTextComponent> Cell<T>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<T> =
  bind({ it.text }, { c, v -> c.text = v }, MutableProperty(getter, setter))

fun <T : JTextComponent> Cell<T>.bindText(property: ObservableMutableProperty<String>): Cell<T> = applyToComponent {
  text = property.get()
  property.afterChange { if (text != it) text = it }
  document.addDocumentListener(object : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) = sync()
    override fun removeUpdate(e: DocumentEvent) = sync()
    override fun changedUpdate(e: DocumentEvent) = sync()
    private fun sync() { if (property.get() != text) property.set(text) }
  })
}

fun <T : JTextComponent> Cell<T>.bindText(prop: kotlin.reflect.KMutableProperty0<String>): Cell<T> = bindText(prop::get, prop::set)

@JvmName("bindBrowseButtonText")
fun Cell<com.intellij.openapi.ui.TextFieldWithBrowseButton>.bindText(prop: kotlin.reflect.KMutableProperty0<String>): Cell<com.intellij.openapi.ui.TextFieldWithBrowseButton> =
  bind({ it.text }, { c, v -> c.text = v }, MutableProperty(prop::get, prop::set))
