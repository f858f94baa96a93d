/*
 * Reacts to connection status changes for one notebook editor. On every change, a notebook whose
 * backing file is a JupyterRemoteVirtualFile is made read-only unless the new status is Success.
 * On a non-Success status for the server config bound to this file, the file's execution is killed
 * in the background via launchBackground. initFor builds the listener and subscribes it with the
 * editor's disposable.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.client.JupyterConnectionEvents
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project

/**
 * Notifies [JupyterExecutionManager] about server connection failures.
 */
class JupyterNotebookConnectionListener(
  val editor: EditorImpl,
  val project: Project,
  val file: BackedNotebookVirtualFile
): JupyterConnectionEvents {

  override fun connectionStatusChanged(connectionParameters: JupyterConnectionParameters, newStatus: JupyterConnectionStatus) {
    updateRemoteFile(newStatus)
    // A Success status needs no cleanup, so only the read-only flag above is updated for it.
    if (newStatus is JupyterConnectionStatus.Success) return
    val serverConfig = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFile(file, project) ?: return
    // Statuses reported for other server configs are ignored, so a failing server does not stop
    // notebooks that are bound to a different one.
    if (connectionParameters.configId != serverConfig.id) return

    launchBackground { JupyterExecutionManager.getInstance(project, file).killExecution() }
  }

  private fun updateRemoteFile(newStatus: JupyterConnectionStatus) {
    if (file.file !is JupyterRemoteVirtualFile) return

    editor.document.setReadOnly(newStatus !is JupyterConnectionStatus.Success)
  }

  companion object {
    /**
     * Returns without subscribing when the editor has no notebook file or no project.
     */
    fun initFor(editor: EditorImpl) {
      val file = editor.getNotebookFileOrNull() ?: return
      val project = editor.project ?: return
      val listener = JupyterNotebookConnectionListener(editor, project, file)
      JupyterConnectionEvents.subscribeOnConnectionStatusChange(editor.disposable, listener)

    }
  }
}
