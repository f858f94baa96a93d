/*
 * Bound mutable property reference to JupyterSettings.uploadLibsToRemoteServer, forwarding get and
 * set to that flag on the receiver.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import kotlin.jvm.internal.MutablePropertyReference0Impl

@Suppress("UNUSED")
internal class JupyterGeneralSettingsConfigurableCreatePanelClosure1x5x1x1(receiver: Any?) : MutablePropertyReference0Impl(
  receiver,
  JupyterSettings::class.java,
  "uploadLibsToRemoteServer",
  "getUploadLibsToRemoteServer()Z",
  0
) {
  override fun get(): Any? {
    return (receiver as JupyterSettings).uploadLibsToRemoteServer
  }

  /**
   * The cast throws for a null value or one that is not a Boolean, leaving the flag unchanged.
   */
  override fun set(value: Any?) {
    (receiver as JupyterSettings).uploadLibsToRemoteServer = value as Boolean
  }
}
