/*
 * Bundles one notebook editor's off-screen browser parts so callers reach the CEF browser, raster,
 * popup manager and scale manager through a single object.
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
  val graphicsConfigurationManager: NotebookGraphicsConfigurationManager
) {
  val cefBrowser : CefBrowser
    get() = browser.cefBrowser

  /**
   * Built once per manager from the same browser and scale manager given to the constructor.
   */
  val mouseWheelForwarder = MouseWheelForwarder(browser, graphicsConfigurationManager)
}
