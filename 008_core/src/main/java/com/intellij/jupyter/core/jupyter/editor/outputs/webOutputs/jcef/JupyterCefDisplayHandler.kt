/*
 * Handles display events from the CEF browser. Page tooltips are shown as IDE tooltips near the
 * mouse, and JavaScript console messages go to the IDE log at a level chosen by their severity.
 * Address, title, status and cursor events are ignored. Tooltip work runs on the EDT coroutine
 * scope. The current text and tooltip fields carry state between calls, so a repeated text is
 * skipped and the previous tooltip is hidden before a new one appears.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef

import com.intellij.ide.IdeTooltip
import com.intellij.ide.IdeTooltipManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.wm.WindowManager

import java.awt.MouseInfo

import javax.swing.JLabel

import kotlinx.coroutines.launch

import org.cef.CefSettings
import org.cef.CefSettings.LogSeverity.LOGSEVERITY_DEFAULT
import org.cef.CefSettings.LogSeverity.LOGSEVERITY_DISABLE
import org.cef.CefSettings.LogSeverity.LOGSEVERITY_ERROR
import org.cef.CefSettings.LogSeverity.LOGSEVERITY_FATAL
import org.cef.CefSettings.LogSeverity.LOGSEVERITY_INFO
import org.cef.CefSettings.LogSeverity.LOGSEVERITY_VERBOSE
import org.cef.CefSettings.LogSeverity.LOGSEVERITY_WARNING
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefDisplayHandlerAdapter

class JupyterCefDisplayHandler : CefDisplayHandlerAdapter() {
  override fun onAddressChange(browser: CefBrowser?, frame: CefFrame?, url: String?) = Unit

  override fun onTitleChange(browser: CefBrowser?, title: String?) = Unit

  internal var currentTooltipText: String = ""

  internal var currentTooltip: IdeTooltip? = null

  override fun onTooltip(browser: CefBrowser?, @NlsSafe text: String?): Boolean {
    JupyterCoroutine.Utils.edtScope.launch {
      // A null text counts as empty, so repeated null, empty or identical texts change nothing.
      if ((text ?: "") == currentTooltipText) {
        return@launch
      }
      currentTooltip?.hide()
      currentTooltipText = text ?: ""
      // An empty text only hides the previous tooltip and shows nothing new.
      if (currentTooltipText.isEmpty()) {
        return@launch
      }
      val point = MouseInfo.getPointerInfo().location
      // Shifted 20 pixels right so the tooltip sits beside the pointer rather than under it.
      point.translate(20, 0)
      // Without a visible IDE frame nothing is shown, though the new text is already recorded.
      val ideFrame = WindowManager.getInstance().findVisibleFrame() ?: return@launch
      val tooltip = IdeTooltip(ideFrame, point, JLabel(text))
      currentTooltip = IdeTooltipManager.getInstance().show(tooltip, false, true)
    }
    // Returns true at once; the tooltip itself appears later on the EDT.
    return true
  }

  override fun onStatusMessage(browser: CefBrowser?, value: String?) = Unit

  override fun onConsoleMessage(browser: CefBrowser?, level: CefSettings.LogSeverity?, message: String?, source: String?, line: Int): Boolean {
    val logger = Logger.getInstance(JupyterCefDisplayHandler::class.java)
    when (level) {
      null -> Unit
      LOGSEVERITY_DEFAULT -> logger.info("$source ($line) => $message")
      LOGSEVERITY_VERBOSE -> logger.debug("$source ($line) => $message")
      LOGSEVERITY_INFO -> logger.info("$source ($line) => $message")
      LOGSEVERITY_WARNING -> logger.warn("$source ($line) => $message")
      // Error and fatal console messages are logged as warnings, not errors.
      LOGSEVERITY_ERROR -> logger.warn("$source ($line) => $message")
      LOGSEVERITY_FATAL -> logger.warn("$source ($line) => $message")
      LOGSEVERITY_DISABLE -> logger.debug("$source ($line) => $message")
    }
    // Returning false leaves CEF's default console output in place.
    return false
  }

  override fun onCursorChange(browser: CefBrowser?, cursorType: Int): Boolean {
    return false
  }
}
