// Stand-in for the host's UI DSL segmented button: toggle buttons of which one item is selected.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import java.awt.FlowLayout
import javax.swing.ButtonGroup
import javax.swing.Icon
import javax.swing.JPanel
import javax.swing.JToggleButton

class SegmentedButton<T> internal constructor(items: Collection<T>, renderer: ItemPresentation.(T) -> Unit) {
  class ItemPresentation {
    var text: String? = null
    var toolTipText: String? = null
    var icon: Icon? = null
    var enabled: Boolean = true
  }

  val component: JPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
  private val buttons: List<Pair<T, JToggleButton>>

  init {
    val group = ButtonGroup()
    buttons = items.map { item ->
      val presentation = ItemPresentation().apply { renderer(item) }
      val button = JToggleButton(presentation.text, presentation.icon).apply {
        toolTipText = presentation.toolTipText
        isEnabled = presentation.enabled
      }
      group.add(button)
      component.add(button)
      item to button
    }
  }

  var selectedItem: T?
    get() = buttons.firstOrNull { it.second.isSelected }?.first
    set(value) { buttons.firstOrNull { it.first == value }?.second?.isSelected = true }

  fun bind(property: ObservableMutableProperty<T>): SegmentedButton<T> = apply {
    selectedItem = property.get()
    property.afterChange { if (selectedItem != it) selectedItem = it }
    buttons.forEach { (item, button) -> button.addActionListener { if (property.get() != item) property.set(item) } }
  }
}
