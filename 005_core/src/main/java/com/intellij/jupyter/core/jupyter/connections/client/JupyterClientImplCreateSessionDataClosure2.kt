/*
 * A suspending callable that asks the receiver's REST client to create a session for the kernel
 * and the notebook path.
 */
package com.intellij.jupyter.core.jupyter.connections.client

import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.openapi.util.io.FileUtil

internal class JupyterClientImplCreateSessionDataClosure2 (
    private val notebookPath: String,
    private val receiver: JupyterClientImpl,
    private val kernelName: String,
) : suspend () -> JupyterSessionData {
    override suspend fun invoke(): JupyterSessionData {
        // Backslashes become forward slashes, so nb\a.ipynb is sent as nb/a.ipynb.
        val systemIndependentPath = FileUtil.toSystemIndependentName(notebookPath)
        return receiver.restClient.postSession(kernelName, systemIndependentPath)
    }
}
