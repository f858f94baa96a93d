/*
 * Mutable bean serialized by the settings service; notebook test detection defaults to off.
 */
package com.intellij.jupyter.py.testing

data class JupyterIntegratedToolsSettingsState(
  var isDetectedTestsInNotebook: Boolean = false
)
