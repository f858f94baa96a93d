/*
 * Supplies the no-features answers for non-community IDEs without Jupyter rights, with a notice
 * whose action link opens a web page in the browser.
 */
package com.intellij.jupyter.core.premium

import com.intellij.ide.BrowserUtil
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.JBColor

object NoJupyterFeaturesAvailableInCommercialIdes : JupyterFearureAvailabilityInfoProvider.NoFeaturesAvailable() {

  override fun createNotificationPanel(jupyterEditor: JupyterFileEditor): EditorNotificationPanel {
    // Uses Info status, where the free-tier notice uses Warning. The text and link label come from
    // the Jupyter message bundle.
    return EditorNotificationPanel(jupyterEditor, JBColor.background(), null, EditorNotificationPanel.Status.Info).apply {
      text = JupyterBundle.message("jupyter.pro.features.commercial.notification.text")
      createActionLabel(JupyterBundle.message("jupyter.pro.features.commercial.notification.link")) {
        BrowserUtil.browse("https://www.vendor.example/ide/download/")
      }
    }
  }
}
