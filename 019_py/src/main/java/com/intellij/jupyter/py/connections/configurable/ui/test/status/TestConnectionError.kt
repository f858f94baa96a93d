/*
 * Represents a failed connection test. It holds the caught error, a localized message that
 * defaults to the bundle's generic error text, and optional tooltip detail.
 */
package com.intellij.jupyter.py.connections.configurable.ui.test.status

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.NlsContexts
import java.awt.Color
import javax.swing.Icon

data class TestConnectionError(
  override val error: Throwable?,
  override val shortDescription: @NlsContexts.DialogMessage String = JupyterBundle.message("connection.error"),
  override val additionalErrorDescription: String? = null
) : TestConnectionStatus {
  /**
   * Color and icon are declared outside the constructor, so data-class equals and copy ignore
   * them.
   */
  override val color: Color = MessageType.ERROR.titleForeground
  override val icon: Icon = AllIcons.General.NotificationError
}
