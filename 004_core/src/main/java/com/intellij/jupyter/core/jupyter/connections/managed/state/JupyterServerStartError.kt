/*
 * State holding the Throwable that made a server start fail.
 */
package com.intellij.jupyter.core.jupyter.connections.managed.state

internal data class JupyterServerStartError(val errorException: Throwable) : JupyterServerState()
