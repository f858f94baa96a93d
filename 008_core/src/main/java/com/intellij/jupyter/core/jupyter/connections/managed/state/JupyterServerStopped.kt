/*
 * Marks a managed server as stopped; isStarted is false for it.
 */
package com.intellij.jupyter.core.jupyter.connections.managed.state

internal object JupyterServerStopped : JupyterServerState()
