/*
 * Marks a managed server as still starting; isStarted is false for it.
 */
package com.intellij.jupyter.core.jupyter.connections.managed.state

internal object JupyterServerStarting : JupyterServerState()
