/*
 * Writes the given project's settings to disk while auto-save is switched off, and `use` closes
 * the handle from disableAutoSave once saving ends, even if it throws.
 */
package com.intellij.jupyter.core.jupyter.connections.settings

import com.intellij.configurationStore.saveSettings
import com.intellij.ide.SaveAndSyncHandler
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

internal class JupyterConnectionSettingsManagerRemoveConfigClosure(private val project: Project) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    SaveAndSyncHandler.getInstance().disableAutoSave().use {
      saveSettings(project)
    }
  }
}
