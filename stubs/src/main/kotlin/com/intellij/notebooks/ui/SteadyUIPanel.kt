// Stand-in for the host's panel that keeps the UI delegate it was given when the look and feel changes.
package com.intellij.notebooks.ui

import javax.swing.JPanel
import javax.swing.plaf.PanelUI

open class SteadyUIPanel(private val steadyUi: PanelUI) : JPanel() {
  init {
    setUI(steadyUi)
  }

  override fun updateUI() {
    // Called by JPanel's constructor too, before the delegate is stored.
    @Suppress("SENSELESS_COMPARISON")
    if (steadyUi != null) setUI(steadyUi) else super.updateUI()
  }
}
