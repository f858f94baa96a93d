/*
 * A callback that receives the settings as they were before and after a change.
 */
package com.intellij.jupyter.core.editor.settings

interface JupyterDSSettingsChangeListener {
  fun settingsChanged(before: JupyterDSSettings, after: JupyterDSSettings)
}
