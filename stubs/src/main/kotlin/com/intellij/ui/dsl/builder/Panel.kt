// Stand-in for the host's UI DSL panel: a column of rows whose bindings its dialog panel applies and resets.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.layout.ComponentPredicate
import java.awt.Component
import java.awt.Container
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

open class Panel internal constructor(val dialog: DialogPanel, val component: JPanel) {
  internal var buttonsGroup: ButtonsGroup? = null

  init {
    component.layout = BoxLayout(component, BoxLayout.Y_AXIS)
  }

  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val row = Row(this, label)
    component.add(row.component)
    row.init()
    return row
  }

  /**
   * The indent flag is ignored here and the content sits flush under its title, unlike the
   * IntelliJ UI DSL, where indent = true shifts a group's content right.
   */
  fun group(title: String? = null, indent: Boolean = true, init: Panel.() -> Unit): Row = row(title) { panel(init) }
  /** A group whose title would fold it; here it is always expanded. */
  fun collapsibleGroup(title: String, indent: Boolean = true, init: Panel.() -> Unit): Row = group(title, indent, init)
  fun panel(init: Panel.() -> Unit): Panel = nested(component).apply(init)

  fun indent(init: Panel.() -> Unit): Panel = nested(component).apply {
    component.border = EmptyBorder(0, INDENT, 0, 0)
    init()
  }

  /**
   * Here indent is ignored as well; in the IntelliJ UI DSL it indents the group's content.
   */
  fun buttonsGroup(title: String? = null, indent: Boolean = title != null, init: Panel.() -> Unit): ButtonsGroup {
    val panel = nested(component)
    if (title != null) panel.row { label(title) }
    val group = ButtonsGroup(panel)
    panel.buttonsGroup = group
    panel.init()
    return group
  }

  internal fun nested(container: Container): Panel {
    val panel = Panel(dialog, JPanel())
    panel.buttonsGroup = buttonsGroup
    container.add(panel.component)
    return panel
  }

  fun onApply(callback: () -> Unit): Panel = apply { dialog.applyCallbacks += callback }
  fun onReset(callback: () -> Unit): Panel = apply { dialog.resetCallbacks += callback }
  fun onIsModified(callback: () -> Boolean): Panel = apply { dialog.isModifiedCallbacks += callback }

  fun enabledIf(predicate: ComponentPredicate): Panel = apply { enableIf(component, predicate) }
  fun visibleIf(predicate: ComponentPredicate): Panel = apply { showIf(component, predicate) }
  fun visibleIf(property: ObservableProperty<Boolean>): Panel = apply { showIf(component, property) }

  companion object {
    private const val INDENT = 20
  }
}

internal fun setEnabledDeep(component: Component, enabled: Boolean) {
  component.isEnabled = enabled
  if (component is Container) component.components.forEach { setEnabledDeep(it, enabled) }
}

internal fun enableIf(component: Component, predicate: ComponentPredicate) {
  setEnabledDeep(component, predicate())
  predicate.addListener { setEnabledDeep(component, it) }
}

internal fun showIf(component: Component, predicate: ComponentPredicate) {
  component.isVisible = predicate()
  predicate.addListener { component.isVisible = it }
}

internal fun showIf(component: Component, property: ObservableProperty<Boolean>) {
  component.isVisible = property.get()
  property.afterChange { component.isVisible = it }
}
