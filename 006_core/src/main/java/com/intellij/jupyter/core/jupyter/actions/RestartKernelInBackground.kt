/*
 * Restarts the kernel behind a notebook's session, then resets the editor's runtime and asks for
 * the session again before running the callback. I/O failures of remote notebooks with known
 * connection settings lead to a suggestion to remove the connection and a warning, instead of
 * being passed on.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.suggestRemovingConnection
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.getAnyConnectionSettingsForAuthority
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

import java.io.IOException

internal suspend fun restartKernelInBackground(
  project: Project,
  jupyterVirtualFile: BackedNotebookVirtualFile,
  editor: Editor,
  postRestartCallback: () -> Unit,
) {
  try {
    val runtimeService = JupyterRuntimeService.getInstance(project)
    val session = runtimeService.getOrCreateSession(jupyterVirtualFile)
    // A failed restart request is only logged, so the runtime is still cleared and the session
    // requested again; this inner catch also keeps IOExceptions from the restart call away from
    // the outer handler.
    try {
      JupyterServers.getInstance().getServer(session.connectionParameters).client.restart(session.sessionData.kernelId.id)
    }
    catch (exception: Exception) {
      JupyterRestartKernelAction.LOG.warn("Failed to restart Jupyter kernel", exception)
    }
    runtimeService.clearRuntime(editor)
    // Runs after the runtime is cleared; the callback is reached only if this step and the earlier
    // ones throw nothing.
    runtimeService.getOrCreateSession(jupyterVirtualFile)
    postRestartCallback.invoke()
  }
  catch (exception: IOException) {
    // Connection errors of remote notebooks are reported against their server settings; others are rethrown
    val connectionSettings = jupyterVirtualFile.originFile.let { it as? JupyterRemoteVirtualFile }
                               ?.remotePath
                               ?.authority
                               ?.let(::getAnyConnectionSettingsForAuthority)
                             ?: throw exception
    suggestRemovingConnection(connectionSettings, false)
    JupyterRestartKernelAction.LOG.warn("Unexpected exception for ${jupyterVirtualFile.originFile.let { it as? JupyterRemoteVirtualFile }?.remotePath?.authority?.let(::getAnyConnectionSettingsForAuthority)}", exception)
  }
}
