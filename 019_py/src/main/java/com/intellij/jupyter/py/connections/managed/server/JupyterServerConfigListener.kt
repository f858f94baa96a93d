/*
 * Reacts to edits of connection settings by prompting the user about the managed server running
 * for that connection. The lookup, stop-or-detach, start and prompt steps are all injected as
 * functions. Each callback returns at once when no server is running for the config. Otherwise the
 * dialog and the follow-up run in a background coroutine via launchBackground.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.listeners.JupyterConnectionSettingsListener
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground

internal class JupyterServerConfigListener(
    private val getServer: (connection: JupyterServerConfig) -> JupyterRuntimeManagedServerInfo?,
    private val stopOrDetach: suspend (JupyterRuntimeManagedServerInfo, ProcessCloseConfirmation) -> Unit,
    private val startManaged: suspend (JupyterRuntimeManagedServerInfo, JupyterManagedServerConfig) -> Unit,
    private val askUser: suspend (title: String, text: String) -> ProcessCloseConfirmation,
) : JupyterConnectionSettingsListener {
    override fun connectionRemoved(config: JupyterServerConfig) {
        val server = getServer(config) ?: return
        launchBackground {
            // The user's answer from the dialog is passed unchanged to stopOrDetach.
            stopOrDetach(
                server,
                askUser(
                    JupyterBundle.message("dialog.connection.settings.removed.title"),
                    JupyterBundle.message("dialog.connection.removed.stop.server.action.message", server.displayName),
                )
            )
        }
    }

    override fun connectionUpdated(old: JupyterServerConfig, new: JupyterServerConfig) {
        val server = getServer(old) ?: return
        launchBackground {
            // Only TERMINATE leads to a restart; any other answer leaves the server as it is.
            if (
                askUser(
                    JupyterBundle.message("dialog.connection.settings.changed.title"),
                    JupyterBundle.message("dialog.connection.is.change.restart.server.action.message", server.displayName),
                ) == ProcessCloseConfirmation.TERMINATE
            ) {
                // The stop completes before startManaged runs, since both are suspend calls made
                // in sequence.
                stopOrDetach(server, ProcessCloseConfirmation.TERMINATE)
                // Restarts with the new settings; a new config that is not a
                // JupyterManagedServerConfig falls back to JupyterManagedServerConfig.DEFAULT.
                startManaged(server, (new as? JupyterManagedServerConfig) ?: JupyterManagedServerConfig.DEFAULT)
            }
        }
    }
}
