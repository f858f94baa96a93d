/*
 * Suspending function object that uploads a remote file's local copy unless the helper reports it
 * already synced, then records upload duration, file type and length for usage statistics.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs.file

import com.intellij.jupyter.core.jupyter.connections.fus.JupyterConnectionsCollector
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.vfs.newvfs.NewVirtualFile

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Upload work for one remote file; any exception but cancellation is reported to the user and logged rather than
 * rethrown to the caller.
 */
internal class JupyterContentSyncHelperSyncRemoteFileFromLocalClosure2(
  private val file: JupyterRemoteVirtualFile,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      // Already synced means no upload, no timestamp change and no statistics.
      if (JupyterContentSyncHelper.checkIsRemoteFileSynced(file)) return

      val startTime = System.currentTimeMillis()
      val localFile = file.localFile
      val remotePath = file.remotePath
      // When the upload result carries lastModified, the following line stores it as the local
      // file's timestamp, but only for NewVirtualFile instances; otherwise the old timestamp
      // stays.
      val uploadResult = JupyterContentSyncHelper.uploadFileToRemote(localFile, remotePath)
      (localFile as? NewVirtualFile)?.let { it.timeStamp = uploadResult.lastModified ?: it.timeStamp }
      val endTime = System.currentTimeMillis()
      JupyterConnectionsCollector.logFsUpload(localFile.fileType, localFile.length, endTime - startTime)
    }
    catch (ex: CancellationException) {
      // Cancellation is rethrown so the coroutine still ends as cancelled instead of showing an
      // error dialog.
      throw ex
    }
    catch (ex: Exception) {
      JupyterNotification.showExceptionDialog(null, ex)
      logger<CoroutineScope>().error("Cannot save file", ex)
    }
  }
}
