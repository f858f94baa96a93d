/*
 * Describes a managed Jupyter server run for a module under a connection configuration id, which
 * can be passed around through DATA_KEY. It also builds a display name and looks up whether the
 * server has started.
 */
package com.intellij.jupyter.core.jupyter.connections.managed

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.NlsSafe
import org.jetbrains.annotations.Nls

data class JupyterRuntimeManagedServerInfo(
    @NlsSafe val configId: String,
    val module: Module,
    @NlsSafe val workingDirectory: String?,
    @Nls private val presentableName: String,
) {
    companion object {
        val DATA_KEY: DataKey<JupyterRuntimeManagedServerInfo> = DataKey.create("JupyterRuntimeManagedServerInfo")
    }

    val displayName: String
        @Nls get() {
            // Without a config for configId the plain presentable name is shown; otherwise config
            // name "Local" and presentable name "app" give "Local: app".
            val config = JupyterConnectionSettingsManager.getInstance().getConfig(configId) ?: return presentableName
            return "${config.name}: $presentableName"
        }

    /**
     * False when no managed execution is found for this info, and when its state is anything other
     * than JupyterServerStarted.
     */
    val isJupyterServerStarted: Boolean
        get() = JupyterManagedServerExecutionServiceProvider.getInstance().getManaged(this)?.state?.isStarted ?: false
}
