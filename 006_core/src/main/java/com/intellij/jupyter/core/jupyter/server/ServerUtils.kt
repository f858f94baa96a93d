/*
 * Helpers for showing and classifying Jupyter server state. jupyterServerPresentableName builds
 * the display text for a connection location, and isFinished reports whether a state is the
 * finished one.
 */
package com.intellij.jupyter.core.jupyter.server

import com.intellij.execution.target.TargetEnvironment
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerState
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStopped
import org.jetbrains.annotations.Nls

internal fun jupyterServerPresentableName(targetEnvironment: TargetEnvironment?, location: JupyterConnectionParameters.Location): @Nls String {
    return when (location) {
        is JupyterConnectionParameters.Location.Direct -> location.uri.toString()
        is JupyterConnectionParameters.Location.Tunneled -> {
            // For a tunneled location, a display name from the target environment's configuration,
            // when present, is combined with the uri and the target port in a message; without it,
            // only the uri is shown.
            val name = targetEnvironment?.request?.configuration?.displayName
            name?.let {
                JupyterBundle.message("managed.server.url.tunneled", location.uri, name, location.targetUri.port.toString())
            } ?: location.uri.toString()
        }
    }
}

internal val JupyterServerState.isFinished: Boolean
    get() {
        // The visitor covers the four state kinds and returns true only for JupyterServerFinished,
        // while stopped, starting and started all give false.
        return accept(object : JupyterServerState.Visitor<Boolean> {
            override fun visit(state: JupyterServerStopped): Boolean {
                return false
            }

            override fun visit(state: JupyterServerStarting): Boolean {
                return false
            }

            override fun visit(state: JupyterServerStarted): Boolean {
                return false
            }

            override fun visit(state: JupyterServerFinished): Boolean {
                return true
            }

        })
    }
