/*
 * Reacts to Jupyter connection status changes for one notebook editor. initFor subscribes one
 * listener per editor and ties it to the editor's disposable, so events stop when the editor
 * closes. On each change, the listener first syncs the read-only flag of a remote document. Then,
 * for a non-success status on this file's own server config, it clears the file's runtime.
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

internal class JupyterNotebookConnectionListener(val editor: EditorImpl, val project: Project, val file: VirtualFile) :
  JupyterConnectionEvents {

  override fun connectionStatusChanged(connectionParameters: JupyterConnectionParameters, newStatus: JupyterConnectionStatus) {
    // This runs before the success check, so a successful reconnect makes the remote document
    // editable again.
    updateRemoteFile(newStatus)
    if (newStatus is JupyterConnectionStatus.Success) {
      return // successful connection does not require any work
    }
    val serverConfig = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFile(file, project) ?: return
    // Events from other server configs are ignored, so a failure on an unrelated connection leaves
    // this notebook's runtime intact.
    if (connectionParameters.configId != serverConfig.id) {
      return
    }
    JupyterRuntimeService.getInstance(project).clearRuntime(file)
  }

  private fun updateRemoteFile(newStatus: JupyterConnectionStatus) {
    // Local files are never made read-only here, whatever the connection status is.
    if (file !is JupyterRemoteVirtualFile) {
      return
    }
    val readOnly = newStatus !is JupyterConnectionStatus.Success
    editor.document.isReadOnly = readOnly
  }

  companion object {

    fun initFor(editor: EditorImpl) {
      // Editors that have no file or no project get no listener.
      val file = editor.virtualFile ?: return
      val project = editor.project ?: return
      JupyterConnectionEvents.subscribeOnConnectionStatusChange(editor.disposable, JupyterNotebookConnectionListener(editor, project, file))
    }
  }
}
