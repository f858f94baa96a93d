// Stand-in for the host's UI DSL row: an optional label and the cells that follow it, left to right.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.ComponentPredicate
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import javax.swing.ComboBoxModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.ListCellRenderer

class Row internal constructor(internal val parent: Panel, label: String?) {
  val component: JPanel = JPanel(FlowLayout(FlowLayout.LEFT))
  var rowLayout: RowLayout = RowLayout.INDEPENDENT
    private set

  init {
    if (!label.isNullOrEmpty()) component.add(JLabel(label))
  }

  fun <T : JComponent> cell(component: T): Cell<T> {
    this.component.add(component)
    return Cell(this, component)
  }

  /**
   * The range is ignored and the input is not checked, unlike the real field, which validates that
   * its text is an integer within the range.
   */
  fun intTextField(range: IntRange? = null): Cell<JBTextField> = cell(JBTextField(6))
  fun comment(text: String): Cell<JLabel> = label(text)
  fun label(text: String): Cell<JLabel> = cell(JLabel(text))
  /** A text that may hold HTML, shown in a label. */
  fun text(text: String): Cell<JLabel> = cell(JLabel(if (text.startsWith("<html>")) text else "<html>$text</html>"))
  fun textField(): Cell<JBTextField> = cell(JBTextField())
  fun textFieldWithBrowseButton(project: com.intellij.openapi.project.Project? = null): Cell<com.intellij.openapi.ui.TextFieldWithBrowseButton> =
    cell(com.intellij.openapi.ui.TextFieldWithBrowseButton())
  fun expandableTextField(): Cell<JBTextField> = cell(JBTextField())
  fun passwordField(): Cell<com.intellij.ui.components.JBPasswordField> = cell(com.intellij.ui.components.JBPasswordField())
  fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

  /** The button joins the enclosing buttons group, which selects it when the group's value is [value]. */
  fun radioButton(text: String, value: Any? = null): Cell<JBRadioButton> {
    val button = JBRadioButton(text)
    parent.buttonsGroup?.add(button, value)
    return cell(button)
  }

  fun link(text: String, action: (ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton(text).apply { isBorderPainted = false; isContentAreaFilled = false; addActionListener { action(it) } })

  fun <T> comboBox(model: ComboBoxModel<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>> =
    cell(ComboBox(model).apply { if (renderer != null) this.renderer = renderer })

  fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>> =
    comboBox(CollectionComboBoxModel(items.toList()), renderer)

  fun <T> segmentedButton(items: Collection<T>, renderer: SegmentedButton.ItemPresentation.(T) -> Unit): SegmentedButton<T> =
    SegmentedButton(items, renderer).also { component.add(it.component) }

  fun panel(init: Panel.() -> Unit): Panel = parent.nested(component).apply(init)

  fun enabledIf(predicate: ComponentPredicate): Row = apply { enableIf(component, predicate) }
  fun visible(isVisible: Boolean): Row = apply { component.isVisible = isVisible }
  /** The row takes the panel's spare height; the stand-in layout gives rows their preferred height only. */
  fun resizableRow(): Row = this
  fun visibleIf(predicate: ComponentPredicate): Row = apply { showIf(component, predicate) }
  fun visibleIf(property: ObservableProperty<Boolean>): Row = apply { showIf(component, property) }
  fun layout(rowLayout: RowLayout): Row = apply { this.rowLayout = rowLayout }
  /** Gaps above and below the row are spacing only; the stand-in layout has none. */
  fun topGap(topGap: TopGap): Row = this
  fun bottomGap(bottomGap: BottomGap): Row = this
}
