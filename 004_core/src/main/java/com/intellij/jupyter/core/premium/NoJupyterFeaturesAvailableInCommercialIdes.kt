/*
 * Supplies the banner shown in a Jupyter editor when no paid Jupyter features are available in a
 * commercial IDE. It is an info-level notice with localized text and a link that opens a download
 * page in the browser.
 */
package com.intellij.jupyter.core.premium

import com.intellij.ide.BrowserUtil
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.JBColor

object NoJupyterFeaturesAvailableInCommercialIdes : JupyterFearureAvailabilityInfoProvider.NoFeaturesAvailable() {
    override fun createNotificationPanel(jupyterEditor: JupyterFileEditor): EditorNotificationPanel =
        EditorNotificationPanel(jupyterEditor, JBColor.background(), null, EditorNotificationPanel.Status.Info).apply {
            setText(JupyterBundle.message("jupyter.pro.features.commercial.notification.text"))
            createActionLabel(JupyterBundle.message("jupyter.pro.features.commercial.notification.link")) {
                BrowserUtil.browse("https://www.jetbrains.com/pycharm/download/")
            }
        }
}
