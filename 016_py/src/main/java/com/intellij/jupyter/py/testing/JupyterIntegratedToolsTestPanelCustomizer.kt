/*
 * Adds one checkbox to the Python integrated-tools test settings panel, bound two-way to the
 * detectTests flag. That flag lives in the settings-service state, which is fetched once when this
 * customizer is constructed.
 */
package com.intellij.jupyter.py.testing

import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.python.configuration.PyIntegratedToolsTestPanelCustomizer

internal class JupyterIntegratedToolsTestPanelCustomizer : PyIntegratedToolsTestPanelCustomizer {
  private val settingsState = JupyterIntegratedToolsSettingsService.getInstance().state

  /**
   * The panel is built with the UI DSL, so it must be created on the event dispatch thread.
   */
  @RequiresEdt
  override fun createPanel(): DialogPanel = panel {
    row {
      checkBox(JupyterPyBundle.message("form.integrated.tools.detect.tests.in.jupyter.notebook"))
        .bindSelected(settingsState::detectTests)
    }
  }
}
