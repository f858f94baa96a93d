/*
 * Builds a Swing list cell renderer for Jupyter server configurables, showing an icon, the display
 * name and a greyed secondary label on one row. Both the icon and the secondary text are chosen by
 * the runtime subtype of the value: managed servers, configured servers, and anything else,
 * including null, each get their own branch.
 */
package com.intellij.jupyter.py.connections.configurable.ui

import com.intellij.icons.AllIcons
import com.intellij.jupyter.py.connections.configurable.JupyterConfiguredServerConfigurable
import com.intellij.jupyter.py.connections.configurable.JupyterManagedServerConfigurable
import com.intellij.jupyter.py.connections.configurable.JupyterServerConfigurable
import com.intellij.ui.dsl.listCellRenderer.LcrRow
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer
import com.intellij.util.ui.JBUI
import javax.swing.Icon
import javax.swing.ListCellRenderer
import org.jetbrains.annotations.Nls

object JupyterSettingRender {

    fun createRenderer(): ListCellRenderer<JupyterServerConfigurable?> = listCellRenderer {
        val config = value
        icon(getIcon(config))
        // A null value renders an empty name instead of failing.
        text(config?.displayName ?: "")
        gap(LcrRow.Gap.DEFAULT)
        // Secondary text (execution mode or auth type) is shown greyed out
        text(getSecondaryText(config)) {
            foreground = JBUI.CurrentTheme.Label.disabledForeground()
        }
    }

    /**
     * Configured servers get the home-folder icon when their saved settings are local and the
     * server icon otherwise, so a configured local server looks different from a remote one.
     */
    private fun getIcon(config: JupyterServerConfigurable?): Icon = when (config) {
        is JupyterManagedServerConfigurable -> AllIcons.Nodes.Desktop
        is JupyterConfiguredServerConfigurable -> {
            if (config.savedSettings.isLocal) {
                AllIcons.Nodes.HomeFolder
            } else {
                AllIcons.Webreferences.Server
            }
        }
        else -> AllIcons.Nodes.Unknown
    }

    @Nls
    private fun getSecondaryText(configurable: JupyterServerConfigurable?): String {
        // Reads the current value of the execution mode or auth type property on each render, and
        // null or other subtypes give an empty label.
        return when (configurable) {
            is JupyterManagedServerConfigurable -> configurable.executionMode.get().optionName
            is JupyterConfiguredServerConfigurable -> configurable.authTypeProperty.get().title
            else -> ""
        }
    }
}
