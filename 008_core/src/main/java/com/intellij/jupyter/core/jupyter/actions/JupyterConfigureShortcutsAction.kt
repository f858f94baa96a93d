/*
 * Opens the settings dialog on the keymap page for the event's project so the user can edit
 * shortcuts.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.keymap.impl.ui.KeymapPanel
import com.intellij.openapi.options.ShowSettingsUtil

internal class JupyterConfigureShortcutsAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    ShowSettingsUtil.getInstance().showSettingsDialog(e.project, KeymapPanel::class.java)
  }
}
