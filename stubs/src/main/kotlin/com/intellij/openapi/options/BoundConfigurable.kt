// Stand-in for the host's bound settings page: its panel's bindings decide modified, apply and reset.
package com.intellij.openapi.options

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

abstract class BoundConfigurable(private val displayNameText: String, val helpTopic: String? = null) : Configurable {
  override fun getDisplayName(): String = displayNameText

  private var panel: DialogPanel? = null

  /** Lives while the page's component does; disposed by [disposeUIResources]. */
  var disposable: Disposable? = null
    private set

  abstract fun createPanel(): DialogPanel

  override fun createComponent(): JComponent {
    disposable = Disposable {}
    return panel ?: createPanel().also { panel = it }
  }

  override fun isModified(): Boolean = panel?.isModified() ?: false
  override fun apply() { panel?.apply() }
  override fun reset() { panel?.reset() }

  override fun disposeUIResources() {
    disposable?.let { Disposer.dispose(it) }
    disposable = null
    panel = null
  }
}
