/*
 * Marks a managed server as finished; isStarted is false for it.
 */
package com.intellij.jupyter.core.jupyter.connections.managed.state

internal object JupyterServerFinished : JupyterServerState()
