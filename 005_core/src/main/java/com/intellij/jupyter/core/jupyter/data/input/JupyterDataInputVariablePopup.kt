/*
 * Toolbar action that shows a cell's variable name as a button beside a label, and opens a popup
 * with a text field for renaming it. Each update reads the name. If the cell has none, a name is
 * generated, stored and pushed to code analysis. In the popup, Enter either closes it or shows a
 * validation error. The new name is stored only by the close listener, which checks it again.
 * Subclasses can replace the label texts and that listener.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiManager
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Font
import java.awt.GridBagLayout
import java.awt.GridLayout
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingConstants
import org.jetbrains.annotations.Nls

internal open class JupyterDataInputVariablePopup(
  private val editor: Editor,
  private val name: JupyterDataInputCellProperty,
  private val nameGenerator: JupyterDataInputUniqueNameGenerator,
) : AnAction(), CustomComponentAction, DumbAware {

  override fun update(e: AnActionEvent) {
    // Runs on the EDT, as set by getActionUpdateThread, so any name generation and storing happens
    // there.
    e.presentation.setText(getAndUpdateVariableName())
  }

  @NlsSafe
  private fun getAndUpdateVariableName(): String {
    // A generated name is stored at once, so later updates read it back instead of generating
    // another.
    val variableName = name.get() ?: nameGenerator.makeUniqueName(editor.notebookFile.notebook).also { storeVariableName(it) }
    // Escaped so that an underscore, as in the default prefix, is shown literally and not taken as
    // a mnemonic marker.
    return StringUtil.escapeMnemonics(variableName)
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The component is present only when this action is rendered through createCustomComponent;
    // otherwise the click does nothing.
    val component = e.presentation.getClientProperty(CustomComponentAction.COMPONENT_KEY) ?: return
    val text = e.presentation.text
    val field = VariableField(text)
    val popup = createPopup(field)
    popup.showUnderneathOf(component)
  }

  private fun createLabel(@Nls text: String, font: Font) = JLabel(text).also {
    it.font = font
    it.foreground = UIUtil.getLabelInfoForeground()
    it.border = JBUI.Borders.emptyLeft(2)
  }

  /**
   * The label takes the button's small font, and the button has no insets, so both read as one
   * left-aligned line with a drop-down arrow.
   */
  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    val button = object : ActionButtonWithText(this, presentation, place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE) {
      override fun getInsets() = JBInsets.emptyInsets()
      override fun shallPaintDownArrow() = true
    }.apply {
      horizontalTextAlignment = SwingConstants.LEFT
      font = JBFont.small()
    }
    return JPanel(GridBagLayout()).apply {
      add(createLabel(getTextBeforeVariableName(), button.font))
      add(button)
    }
  }

  /**
   * Restarting the daemon on the editor's file gets highlighting recomputed against the new name.
   * Without a project, only the metadata changes.
   */
  private fun storeVariableName(text: String) {
    name.set(text)
    val project = editor.project ?: return
    ReadAction.run<Throwable> {
      PsiManager.getInstance(project).findFile(editor.virtualFile)?.let { file ->
        DaemonCodeAnalyzer.getInstance(project).restart(file)
      }
    }
  }

  protected open fun getTextBeforeVariableName() = JupyterBundle.message("jupyter.data.input.toolbar.variable")

  protected open fun getTextForPopup() = JupyterBundle.message("jupyter.data.input.toolbar.variable.popup")

  private fun createPopup(textField: VariableField): JBPopup {
    val textPanel = JPanel(GridLayout(1, 1)).apply {
      border = JBUI.Borders.empty(5, 0, 3, 0)
      add(JLabel(getTextForPopup()))
    }
    val panel = JPanel().apply {
      layout = BoxLayout(this, BoxLayout.PAGE_AXIS)
      border = JBUI.Borders.empty(3, 10, 8, 10)
      add(textPanel)
      add(textField)
    }
    // The text field is passed as the preferred focus component, so typing starts in it as soon as
    // the popup opens.
    val popup = JBPopupFactory.getInstance().createComponentPopupBuilder(panel, textField).apply {
      setCancelOnClickOutside(true)
      setRequestFocus(true)
    }.createPopup()
    popup.addListener(getPopupListener(textField))
    popup.setMinimumSize(JBDimension(200, 50))

    // Enter is bound on the popup content. A valid name closes the popup as OK, and the listener
    // then stores it. An invalid name keeps the popup open, marks the field and appends an error
    // line below it.
    object : DumbAwareAction() {
      override fun actionPerformed(e: AnActionEvent) {
        if (name.isValid(textField.text, editor.project)) popup.closeOk(e.inputEvent)
        else {
          textField.errorView()
          val errorPanel = JPanel(GridLayout(1, 1)).apply {
            val font = JBFont.small().lessOn(2f)
            add(createLabel(JupyterBundle.message("jupyter.data.input.toolbar.variable.validation.error"), font))
          }
          panel.add(errorPanel)
          panel.updateUI()
        }
      }
    }.registerCustomShortcutSet(CommonShortcuts.ENTER, popup.content)
    return popup
  }

  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  /**
   * Overridable so subclasses can change what happens to the typed name when the popup closes.
   */
  protected open fun getPopupListener(textField: JTextField): JBPopupListener = VariablePopupListener(this, textField)

  protected open class VariablePopupListener(
    private val variablePopup: JupyterDataInputVariablePopup,
    private val textField: JTextField,
  ) : JBPopupListener {

    override fun onClosed(event: LightweightWindowEvent) {
      val name = variablePopup.name
      val editor = variablePopup.editor
      // Runs on every close, including a click outside. The text is stored only if it is
      // non-blank, differs from the current name (or from "df_" when there is none) and passes
      // validation. For example, with "df_1" stored, closing on "df_1" stores nothing.
      if (textField.text.isNotBlank() && textField.text != (name.get() ?: name.default()) && name.isValid(textField.text, editor.project)) {
        variablePopup.storeVariableName(textField.text)
      }
    }
  }
}
