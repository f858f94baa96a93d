// Stand-in for the host's settings saving; the stand-in host keeps component state in memory only, so there is nothing to write.
package com.intellij.configurationStore

/** Saves the settings of [componentManager] (an application or a project); false: nothing was written. */
@Suppress("UNUSED_PARAMETER")
suspend fun saveSettings(componentManager: Any, forceSavingAllSettings: Boolean = false): Boolean = false
