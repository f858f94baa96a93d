/*
 * Bundles the offscreen browser, its raster, popup, graphics configuration and wheel forwarding
 * for one editor into a single holder.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster.JcefOffScreenRaster
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster.MouseWheelForwarder
import com.intellij.openapi.editor.Editor
import com.intellij.ui.jcef.JBCefOsrHandlerBrowser
import org.cef.browser.CefBrowser

class NotebookCefManager(
  val editor: Editor,
  val raster: JcefOffScreenRaster,
  val popup: NotebookPopupManager,
  val browser: JBCefOsrHandlerBrowser,
  val graphicsConfigurationManager: NotebookGraphicsConfigurationManager,
  val mouseWheelForwarder: MouseWheelForwarder,
) {
  /**
   * Read from the wrapper on every access instead of being cached.
   */
  val cefBrowser: CefBrowser
    get() = browser.cefBrowser
}
