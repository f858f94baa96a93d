/*
 * A suspend closure that shows, replaces or hides an IDE tooltip for text reported by a CEF
 * browser, keeping the current tooltip and its text on the shared handler so later calls can
 * compare and hide them.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef

import com.intellij.ide.IdeTooltip
import com.intellij.ide.IdeTooltipManager
import com.intellij.openapi.wm.WindowManager
import kotlinx.coroutines.CoroutineScope
import java.awt.MouseInfo
import javax.swing.JLabel

internal class JupyterCefDisplayHandlerOnTooltipClosure(
  private val text: String?,
  private val handler: JupyterCefDisplayHandler,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Null text is compared as an empty string, so an unchanged text leaves the current tooltip as
    // it is.
    if (text ?: "" == handler.currentTooltipText) {
      return
    }

    handler.currentTooltip?.hide()
    handler.currentTooltipText = text ?: ""
    // Empty text only hides the previous tooltip.
    if (handler.currentTooltipText.isEmpty()) {
      return
    }

    // Show the tooltip slightly to the right of the mouse pointer
    val location = MouseInfo.getPointerInfo().location
    location.translate(20, 0)

    // With no visible frame, the old tooltip is already hidden and no new one is shown.
    val frame = WindowManager.getInstance().findVisibleFrame() ?: return
    val tooltip = IdeTooltip(frame, location, JLabel(text))
    handler.currentTooltip = IdeTooltipManager.getInstance().show(tooltip, false, true)
  }
}
