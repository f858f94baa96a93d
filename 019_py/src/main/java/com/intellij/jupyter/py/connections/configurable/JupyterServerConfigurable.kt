/*
 * Base for Jupyter server settings forms: subclasses supply the panel, the saved config and the
 * save step, while this class fixes the lifecycle. isModified reports true for fresh entries,
 * false before the panel is shown, and otherwise asks the subclass. apply runs only when modified,
 * then validates, binds the panel, saves and clears the fresh flag.
 */
package com.intellij.jupyter.py.connections.configurable

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.ui.panel.ComponentPanelBuilder
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JTextArea

sealed class JupyterServerConfigurable : BoundConfigurable("") {
  internal abstract fun getSavedSettings(): JupyterServerConfig

  abstract fun getFormPanel(): DialogPanel

  protected abstract fun saveSettings()

  protected abstract fun isPanelModified(): Boolean

  // Set once the panel has been created, so untouched forms are neither disposed nor reported as modified
  private val isShowed: AtomicBoolean = AtomicBoolean(false)
  /**
   * When true, isModified reports a change even for an unshown form, so a new entry is saved on
   * the first apply.
   */
  var isFreshCreated = false

  final override fun createPanel(): DialogPanel {
    isShowed.set(true)
    return getFormPanel()
  }

  final override fun disposeUIResources() {
    if (!isShowed.get()) return

    super.disposeUIResources()
  }

  final override fun apply() {
    if (!isModified) return

    // Runs before super.apply, so invalid input throws before anything is bound or saved.
    validateOnApply()
    super.apply()
    saveSettings()
    isFreshCreated = false
  }

  final override fun isModified(): Boolean {
    if (isFreshCreated) return true
    if (!isShowed.get()) return false

    return isPanelModified()
  }

  private fun validateOnApply() {
    // Validates the panel from createPanel, which also marks the form as shown; validateAll runs
    // only if no per-input validation fails.
    val validationInfo = createPanel().let {
      it.validationsOnInput.values.flatten().mapNotNull { panelValidation -> panelValidation.validate() }
        .ifEmpty { it.validateAll() }
    }
    if (validationInfo.isNotEmpty()) {
      throw ConfigurationException(
        validationInfo.joinToString(System.lineSeparator()) { it.message },
        JupyterBundle.message("validator.formHasErrors", displayName)
      )
    }
  }

  companion object {
    /**
     * Builds a read-only, wrapping text block in the comment font for hints inside forms.
     */
    internal fun createComment(text: String): JTextArea {
      val comment = JTextArea(text)
      comment.isOpaque = false
      comment.isEditable = false
      comment.lineWrap = true
      comment.wrapStyleWord = true
      comment.isEnabled = false
      comment.font = ComponentPanelBuilder.getCommentFont(comment.font)
      return comment
    }
  }
}
