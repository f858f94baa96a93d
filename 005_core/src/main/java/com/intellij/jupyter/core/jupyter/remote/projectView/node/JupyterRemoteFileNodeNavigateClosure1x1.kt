/*
 * Navigates to a remote Jupyter file node by syncing its remote path from the server, then opening
 * the resulting local file in an editor on the UI thread.
 */
package com.intellij.jupyter.core.jupyter.remote.projectView.node

import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JupyterRemoteFileNodeNavigateClosure1x1(private val node: JupyterRemoteFileNode) : suspend (CoroutineScope) -> Unit {

  // Syncs the remote file and opens it in the editor; failures are reported in a dialog
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      // A null sync result ends navigation quietly, with no editor and no dialog.
      val file = JupyterRemoteFileSystem.getInstance().syncFileFromServer(node.remotePath) ?: return
      withContext(Dispatchers.EDT) {
        // Editor calls need the EDT; a null project throws here and reaches the catch below.
        FileEditorManagerEx.getInstanceEx(node.project!!).openFile(file, true)
      }
    }
    catch (t: Throwable) {
      JupyterNotification.showExceptionDialogAsync(node.project, t, false)
    }
  }

}
