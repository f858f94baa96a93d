/*
 * Supplies the no-features answers for community editions, with a warning-level notice whose
 * action link opens a web page in the browser.
 */
package com.intellij.jupyter.core.premium

import com.intellij.ide.BrowserUtil
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.JBColor

object NoJupyterFeaturesAvailableInFreeTier : JupyterFearureAvailabilityInfoProvider.NoFeaturesAvailable() {

  override fun createNotificationPanel(jupyterEditor: JupyterFileEditor): EditorNotificationPanel {
    return EditorNotificationPanel(jupyterEditor, JBColor.background(), null, EditorNotificationPanel.Status.Warning).apply {
      text = JupyterBundle.message("jupyter.pro.features.notification.text")
      // Uses bundle keys separate from the commercial notice. The browse action runs only when the
      // label is clicked.
      createActionLabel(JupyterBundle.message("jupyter.pro.features.notification.link")) {
        BrowserUtil.browse("https://www.vendor.example/ide/buy/?section=commercial&billing=yearly")
      }
    }
  }
}
