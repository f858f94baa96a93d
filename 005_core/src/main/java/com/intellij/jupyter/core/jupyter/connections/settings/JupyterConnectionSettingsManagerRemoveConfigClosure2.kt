/*
 * Implements a suspend function type over a CoroutineScope, so an instance can be passed wherever
 * such a block is expected; the scope argument itself is unused.
 */
package com.intellij.jupyter.core.jupyter.connections.settings

import com.intellij.configurationStore.saveSettings
import com.intellij.ide.SaveAndSyncHandler
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.CoroutineScope

/**
 * Saves the application settings while auto-save is disabled.
 */
internal class JupyterConnectionSettingsManagerRemoveConfigClosure2 : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // use closes the token from disableAutoSave even if saveSettings throws, ending the disabled
    // period.
    SaveAndSyncHandler.getInstance().disableAutoSave().use {
      saveSettings(ApplicationManager.getApplication())
    }
  }
}
