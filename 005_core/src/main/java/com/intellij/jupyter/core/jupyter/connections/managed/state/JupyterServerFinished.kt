/*
 * Terminal managed-server state: isFinished reports true and isStarted reports false.
 */
package com.intellij.jupyter.core.jupyter.connections.managed.state

data class JupyterServerFinished(val destroyed: Boolean) : JupyterServerState()
