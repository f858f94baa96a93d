/*
 * Backs the settings page of one server configuration. Its panel is created lazily, and a flag
 * records when that happens. A page that was never opened reports no changes and skips disposal,
 * unless the configuration is freshly created. Apply runs in a fixed order: validate the inputs,
 * bind the panel values, call saveSettings, then clear the fresh flag.
 */
package com.intellij.jupyter.py.connections.configurable

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JLabel

/**
 * Base class for Jupyter configurable entities,
 * describes general logic shared by the server configuration components.
 */
sealed class JupyterServerConfigurable : BoundConfigurable("") {

  /**
   * Returns true if configuration was just created and not been applied yet.
   */
  public var isFreshCreated = false

  /**
   * Set on the first createPanel call and never reset. It gates both disposal and modification
   * checks.
   */
  private val isShowed = AtomicBoolean(false)

  internal abstract val savedSettings: JupyterServerConfig

  public abstract val formPanel: DialogPanel

  protected abstract fun saveSettings()

  protected abstract fun isPanelModified(): Boolean

  public final override fun createPanel(): DialogPanel {
    isShowed.set(true)
    return formPanel
  }

  final override fun disposeUIResources() {
    // A page that was never opened has no UI resources to release.
    if (!isShowed.get()) return

    super.disposeUIResources()
  }

  @Throws(ConfigurationException::class)
  final override fun apply() {
    if (!isModified()) return

    validateOnApply()

    super.apply()
    saveSettings()

    isFreshCreated = false
  }

  final override fun isModified(): Boolean {
    // A new configuration counts as modified even if its page was never opened, so the first apply
    // still saves it.
    if (isFreshCreated) {
      return true
    }

    if (!isShowed.get()) return false

    return isPanelModified()
  }

  @Throws(ConfigurationException::class)
  private fun validateOnApply() {
    // Calling createPanel also marks the page as shown, so a fresh configuration applied unopened
    // still has its form validated.
    createPanel().run {
      val validationInfos: List<ValidationInfo> =
        validationsOnInput.values
          .flatten()
          .mapNotNull {
            it.validate()
          }
          .ifEmpty {
            this.validateAll()
          }

      if (validationInfos.isNotEmpty()) {
        throw ConfigurationException(
          validationInfos.joinToString(System.lineSeparator()) { it.message },
          JupyterBundle.message("validator.formHasErrors", displayName),
        )
      }
    }
  }

  protected fun DialogPanel.standardizeForm() = apply {
    // Gives every label the widest label's preferred width, so labels of 80 and 120 both get a
    // minimum width of 120. With no labels the width is 0.
    val maxLabelWidth = components.filterIsInstance<JLabel>().maxOfOrNull { label -> label.preferredSize.width } ?: 0
    components.filterIsInstance<JLabel>().forEach { label ->
      label.minimumSize = Dimension(maxLabelWidth, label.minimumSize.height)
    }
    border = JBUI.Borders.empty(10, 12)
  }
}
