/*
 * Supplies the banner shown in a Jupyter editor when no paid Jupyter features are available in the
 * free tier. It is a warning-level notice with localized text and a link that opens a purchase
 * page in the browser.
 */
package com.intellij.jupyter.core.premium

import com.intellij.ide.BrowserUtil
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.JBColor

object NoJupyterFeaturesAvailableInFreeTier : JupyterFearureAvailabilityInfoProvider.NoFeaturesAvailable() {
    override fun createNotificationPanel(jupyterEditor: JupyterFileEditor): EditorNotificationPanel =
        EditorNotificationPanel(jupyterEditor, JBColor.background(), null, EditorNotificationPanel.Status.Warning).apply {
            setText(JupyterBundle.message("jupyter.pro.features.notification.text"))
            createActionLabel(JupyterBundle.message("jupyter.pro.features.notification.link")) {
                BrowserUtil.browse("https://www.jetbrains.com/pycharm/buy/?section=commercial&billing=yearly")
            }
        }
}
