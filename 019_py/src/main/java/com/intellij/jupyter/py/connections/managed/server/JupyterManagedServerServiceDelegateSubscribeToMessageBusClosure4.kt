/*
 * Function object that asks the delegate's getRunning for the managed server info of a connection
 * config, returning its possibly null result unchanged.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig

internal class JupyterManagedServerServiceDelegateSubscribeToMessageBusClosure4(
    private val receiver: JupyterManagedServerServiceDelegate,
) : Function1<JupyterServerConfig, JupyterRuntimeManagedServerInfo?> {
    override fun invoke(connection: JupyterServerConfig): JupyterRuntimeManagedServerInfo? = receiver.getRunning(connection)
}
