/*
 * Provides one shared status object with gray text color and an empty short description, and with
 * no error, tooltip detail or icon.
 */
package com.intellij.jupyter.py.connections.configurable.ui.test.status

import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.JBColor
import java.awt.Color
import javax.swing.Icon

object EmptyTestConnectionStatus : TestConnectionStatus {
  override val color: Color = JBColor.GRAY
  override val additionalErrorDescription: String? = null
  override val shortDescription: @NlsContexts.StatusText String = ""
  override val error: Throwable? = null
  override val icon: Icon? = null
}
