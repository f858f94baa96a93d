/*
 * The started server state, which carries its connection parameters; only this state reports
 * isStarted as true.
 */
package com.intellij.jupyter.core.jupyter.connections.managed.state

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters

internal class JupyterServerStarted(val connectionParameters: JupyterConnectionParameters) : JupyterServerState()
