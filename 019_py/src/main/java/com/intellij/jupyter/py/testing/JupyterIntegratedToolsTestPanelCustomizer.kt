/*
 * Adds a checkbox to the Python integrated tools settings panel that reads and writes
 * isDetectedTestsInNotebook. The line-marker customizer reads the same flag to decide whether
 * notebook elements count as tests.
 */
package com.intellij.jupyter.py.testing

import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.python.configuration.PyIntegratedToolsTestPanelCustomizer

internal class JupyterIntegratedToolsTestPanelCustomizer : PyIntegratedToolsTestPanelCustomizer {
  /**
   * Captured once at construction, so the checkbox binds to this particular state object.
   */
  private val settingsState = JupyterIntegratedToolsSettingsService.getInstance().state

  @RequiresEdt
  override fun createPanel(): DialogPanel {
    return panel {
      row {
        checkBox(JupyterPyBundle.message("form.integrated.tools.detect.tests.in.jupyter.notebook")).bindSelected(settingsState::isDetectedTestsInNotebook)
      }
    }
  }
}
