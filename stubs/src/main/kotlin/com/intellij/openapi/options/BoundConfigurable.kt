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

  open fun createComponent(): JComponent {
    disposable = Disposable {}
    return panel ?: createPanel().also { panel = it }
  }

  open fun isModified(): Boolean = panel?.isModified() ?: false
  open fun apply() { panel?.apply() }
  open fun reset() { panel?.reset() }

  open fun disposeUIResources() {
    disposable?.let { Disposer.dispose(it) }
    disposable = null
    panel = null
  }
}
