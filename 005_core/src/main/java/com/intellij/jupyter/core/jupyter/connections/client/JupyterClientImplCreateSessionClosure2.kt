/*
 * A suspend function object that asks the client's REST layer to create a session for one notebook
 * path and optional kernel, returning the session data.
 */
package com.intellij.jupyter.core.jupyter.connections.client

import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.openapi.util.io.FileUtil

internal class JupyterClientImplCreateSessionClosure2(
  private val notebookPath: String,
  private val client: JupyterClientImpl,
  private val kernelName: String?,
) : suspend () -> JupyterSessionData {
  override suspend fun invoke(): JupyterSessionData {
    // Backslashes become forward slashes, so "nb\a.ipynb" is sent as "nb/a.ipynb" on every OS.
    val systemIndependentNotebookPath = FileUtil.toSystemIndependentName(notebookPath)
    return client.restClient.postSession(kernelName, systemIndependentNotebookPath)
  }
}
