// Stand-in for the host's collapsible titled separator: a title that expands or collapses the part below it.
package com.intellij.ui.dsl.builder.impl

import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import java.awt.BorderLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JPanel

class CollapsibleTitledSeparatorImpl(title: String) : JPanel(BorderLayout()) {
  val expandedProperty: AtomicBooleanProperty = AtomicBooleanProperty(true)

  var expanded: Boolean
    get() = expandedProperty.get()
    set(value) = expandedProperty.set(value)

  init {
    add(JLabel(title), BorderLayout.CENTER)
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) { expanded = !expanded }
    })
  }
}
