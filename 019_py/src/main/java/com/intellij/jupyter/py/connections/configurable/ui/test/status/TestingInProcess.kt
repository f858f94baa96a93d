/*
 * Singleton status for a test that is still running: gray, localized connecting text with no error
 * or tooltip detail.
 */
package com.intellij.jupyter.py.connections.configurable.ui.test.status

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.JBColor
import java.awt.Color
import javax.swing.Icon

object TestingInProcess : TestConnectionStatus {
  override val color: Color = JBColor.GRAY
  override val additionalErrorDescription: String? = null
  override val error: Throwable? = null
  override val shortDescription: String = JupyterBundle.message("connection.connecting")
  /**
   * A single animated spinner icon, created once along with the singleton and shared by every use.
   */
  override val icon: Icon = AnimatedIcon.Default()
}
