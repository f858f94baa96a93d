/*
 * State for a server whose start is still under way; isStarted counts it as started.
 */
package com.intellij.jupyter.core.jupyter.connections.managed.state

internal data class JupyterServerStarting(val isProcessHandlerCreated: Boolean) : JupyterServerState()
