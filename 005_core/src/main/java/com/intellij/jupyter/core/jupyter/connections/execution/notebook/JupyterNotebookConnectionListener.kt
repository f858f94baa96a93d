/*
 * Reacts to connection status changes for the notebook open in one editor. Each event first
 * toggles read-only for remote files; on any status other than Success whose config id matches the
 * server config backing this file, the file's runtime is cleared in JupyterRuntimeService. initFor
 * subscribes the listener against the editor's disposable, so the subscription lives only as long
 * as that editor.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.client.JupyterConnectionEvents
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

internal class JupyterNotebookConnectionListener(val editor: EditorImpl,
                                                 val project: Project,
                                                 val file: VirtualFile) : JupyterConnectionEvents {

  override fun connectionStatusChanged(connectionParameters: JupyterConnectionParameters, newStatus: JupyterConnectionStatus) {
    // Runs before the config check, so read-only state follows every status event received, not
    // only those for this file's server.
    updateRemoteFile(newStatus)
    // A successful connection keeps the existing runtime.
    if (newStatus is JupyterConnectionStatus.Success) return

    // Files with no server config never have their runtime cleared.
    val serverConfig = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFile(file, project) ?: return
    // Events from other server configs are ignored.
    if (connectionParameters.configId != serverConfig.id) {
      return
    }

    JupyterRuntimeService.getInstance(project).clearRuntime(file)
  }

  private fun updateRemoteFile(newStatus: JupyterConnectionStatus) {
    if (file !is JupyterRemoteVirtualFile) return
    // Editable only while the status is Success; any other status, such as a failure, locks the
    // document.
    editor.document.isReadOnly = newStatus !is JupyterConnectionStatus.Success
  }

  companion object {
    fun initFor(editor: EditorImpl) {
      // Editors without a file or project get no listener.
      val file = editor.virtualFile ?: return
      val project = editor.project ?: return
      val listener = JupyterNotebookConnectionListener(editor, project, file)
      JupyterConnectionEvents.subscribeOnConnectionStatusChange(editor.disposable, listener)
    }
  }
}
