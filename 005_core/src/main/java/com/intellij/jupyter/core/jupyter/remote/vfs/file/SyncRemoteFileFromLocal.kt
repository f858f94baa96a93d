/*
 * Uploads a remote file's local copy to its server path unless already synced, then copies the
 * server's modification time onto the local file and logs upload size and duration.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs.file

import com.intellij.jupyter.core.jupyter.connections.fus.JupyterConnectionsCollector
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.vfs.newvfs.NewVirtualFile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Synchronize the given remote file from its local copy
 */
private suspend fun CoroutineScope.syncRemoteFileFromLocal(file: JupyterRemoteVirtualFile) {
  try {
    // Skips the upload and the statistics when the helper reports the contents already match.
    if (JupyterContentSyncHelper.checkIsRemoteFileSynced(file)) return

    val startTime = System.currentTimeMillis()
    val localFile = file.localFile
    val newJupyterFileInfo =
      JupyterContentSyncHelper.uploadFileToRemote(localFile, file.remotePath)
    (localFile as? NewVirtualFile)?.let {
      // Keeps the old timestamp when the server returns no lastModified; local files that are not
      // NewVirtualFile are left untouched.
      it.timeStamp = newJupyterFileInfo.lastModified ?: it.timeStamp
    }
    val endTime = System.currentTimeMillis()
    JupyterConnectionsCollector.logFsUpload(localFile.fileType, localFile.length, endTime - startTime)
  }
  catch (e: CancellationException) {
    // Rethrown so that coroutine cancellation still propagates instead of being reported as a save
    // error.
    throw e
  }
  catch (e: Exception) {
    // Any other Exception is shown and logged here rather than rethrown to the caller.
    JupyterNotification.showExceptionDialogAsync(null, e, false)
    thisLogger().error("Cannot save file", e)
  }
}
