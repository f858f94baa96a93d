// Stand-in for the host's UI DSL cell: one component of a row, with its bindings, validation and layout.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.ui.layout.ValidationInfoBuilder
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

class Cell<out T : JComponent> internal constructor(internal val row: Row, val component: T) {
  var align: Align? = null
    private set

  private val dialog get() = row.parent.dialog

  fun align(align: Align): Cell<T> = apply { this.align = align }
  /** The column of this cell takes the row's spare width; the stand-in layout gives every row its full width. */
  fun resizableColumn(): Cell<T> = this

  /** Cells of one width group share a width; the stand-in lays them out as they are. */
  fun widthGroup(group: String): Cell<T> = this

  /**
   * This stub replaces the component's border with an empty one. The real gap is layout spacing
   * and leaves the border as it is.
   */
  fun gap(rightGap: RightGap): Cell<T> =
    apply { component.border = javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, rightGap.width) }

  fun commentRight(text: String?): Cell<T> = comment(text)

  fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }

  fun focused(): Cell<T> = apply { SwingUtilities.invokeLater { component.requestFocusInWindow() } }

  fun comment(text: String?): Cell<T> = apply { if (text != null) row.component.add(JLabel(text)) }

  fun enabledIf(predicate: ComponentPredicate): Cell<T> = apply { enableIf(component, predicate) }
  fun enabledIf(property: com.intellij.openapi.observable.properties.ObservableProperty<Boolean>): Cell<T> = apply {
    component.isEnabled = property.get()
    property.afterChange(null) { component.isEnabled = it }
  }
  fun enabled(isEnabled: Boolean): Cell<T> = apply { component.isEnabled = isEnabled }

  fun onApply(callback: () -> Unit): Cell<T> = apply { dialog.applyCallbacks += callback }
  fun onReset(callback: () -> Unit): Cell<T> = apply { dialog.resetCallbacks += callback }
  fun onIsModified(callback: () -> Boolean): Cell<T> = apply { dialog.isModifiedCallbacks += callback }

  /** Calls [listener] with the component on each change of its value. */
  fun onChanged(listener: (T) -> Unit): Cell<T> = apply {
    when (val c = component) {
      is AbstractButton -> c.addItemListener { listener(component) }
      is JComboBox<*> -> c.addItemListener { listener(component) }
      is JTextComponent -> c.document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = listener(component)
        override fun removeUpdate(e: DocumentEvent) = listener(component)
        override fun changedUpdate(e: DocumentEvent) = listener(component)
      })
    }
  }

  fun <V> bind(componentGet: (T) -> V, componentSet: (T, V) -> Unit, prop: MutableProperty<V>): Cell<T> = apply {
    componentSet(component, prop.get())
    onReset { componentSet(component, prop.get()) }
    onApply { prop.set(componentGet(component)) }
    onIsModified { componentGet(component) != prop.get() }
  }

  fun validationOnApply(callback: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = apply {
    dialog.validateCallbacks += { ValidationInfoBuilder(component).callback(component) }
  }

  /** The stand-in checks input when the form is validated, as it does on apply. */
  fun validationOnInput(callback: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = validationOnApply(callback)
}
