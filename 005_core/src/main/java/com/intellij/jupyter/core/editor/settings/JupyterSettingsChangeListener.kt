/*
 * Callback that receives settings snapshots from before and after a change.
 */
package com.intellij.jupyter.core.editor.settings

fun interface JupyterSettingsChangeListener {
  fun settingsChanged(before: JupyterSettings, after: JupyterSettings)
}
