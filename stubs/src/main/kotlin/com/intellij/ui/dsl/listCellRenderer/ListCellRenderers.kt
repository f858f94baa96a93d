// Stand-in for the host's list cell renderer DSL: each cell is a row of an icon and texts, built anew for each value.
package com.intellij.ui.dsl.listCellRenderer

import java.awt.Color
import java.awt.FlowLayout
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

interface LcrRow<T> {
  val list: JList<out T>
  val value: T
  val index: Int
  val selected: Boolean

  fun icon(icon: Icon)
  fun text(text: String, init: LcrTextInitParams.() -> Unit = {})
  fun gap(gap: Gap)

  enum class Gap { DEFAULT, NONE }
}

class LcrTextInitParams {
  var foreground: Color? = null
}

fun <T> listCellRenderer(init: LcrRow<T>.() -> Unit): ListCellRenderer<T> = ListCellRenderer { list, value, index, selected, _ ->
  val panel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
  panel.isOpaque = selected
  if (selected) panel.background = list.selectionBackground
  object : LcrRow<T> {
    override val list: JList<out T> = list
    override val value: T = value
    override val index: Int = index
    override val selected: Boolean = selected
    override fun icon(icon: Icon) { panel.add(JLabel(icon)) }
    override fun text(text: String, init: LcrTextInitParams.() -> Unit) {
      val params = LcrTextInitParams().apply(init)
      panel.add(JLabel(text).apply { foreground = params.foreground ?: if (selected) list.selectionForeground else list.foreground })
    }
    override fun gap(gap: LcrRow.Gap) { if (gap == LcrRow.Gap.DEFAULT) panel.add(JLabel(" ")) }
  }.init()
  panel
}
