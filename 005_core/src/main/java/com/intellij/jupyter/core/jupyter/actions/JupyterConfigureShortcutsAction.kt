/*
 * Opens the settings dialog on the keymap page for the event's project, so shortcuts can be
 * changed; as a dumb-aware action it is also available during indexing.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.keymap.impl.ui.KeymapPanel
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAwareAction

internal class JupyterConfigureShortcutsAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    ShowSettingsUtil.getInstance().showSettingsDialog(e.project, KeymapPanel::class.java)
  }
}
