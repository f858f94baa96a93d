/*
 * Represents a passed connection test. Only the message can be set, and it defaults to the
 * bundle's success text; error and tooltip detail are always null.
 */
package com.intellij.jupyter.py.connections.configurable.ui.test.status

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.JBColor
import java.awt.Color
import javax.swing.Icon

data class TestConnectionSuccessful(
  override val shortDescription: @NlsContexts.ProgressText String =
    JupyterBundle.message("connection.success")
) : TestConnectionStatus {
  override val error: Throwable? = null
  /**
   * Dark themes get plain green; bright themes get green darkened twice, which keeps it readable
   * on a light background.
   */
  override val color: Color = if (!JBColor.isBright()) JBColor.GREEN else JBColor.GREEN.darker().darker()
  override val additionalErrorDescription: String? = null
  override val icon: Icon = AllIcons.General.InspectionsOK
}
