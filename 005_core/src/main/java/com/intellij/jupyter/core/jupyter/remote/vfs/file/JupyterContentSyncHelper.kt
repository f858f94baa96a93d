package com.intellij.jupyter.core.jupyter.remote.vfs.file

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.getFileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readBytes
import com.intellij.platform.util.progress.reportRawProgress
import com.intellij.util.io.copyToAsync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object JupyterContentSyncHelper {
  private const val UPLOAD_BATCH_SIZE_BYTES = 20 * 1024 * 1024

  suspend fun syncRemoteFileFromLocal(file: JupyterRemoteVirtualFile) {
    // Function should be run in a background thread
    withContext(Dispatchers.IO, JupyterContentSyncHelperSyncRemoteFileFromLocalClosure2(file))
  }

  suspend fun syncRemoteFileFromServer(
    file: JupyterRemoteVirtualFile,
  ) {
    // Function should be run in a background thread
    withContext(Dispatchers.IO, JupyterContentSyncHelperSyncRemoteFileFromServerClosure2(file))
  }

  suspend fun checkIsRemoteFileSynced(file: JupyterRemoteVirtualFile): Boolean {
    val api = file.api ?: return false
    val remotePath = file.remotePath
    val localFile = file.localFile

    // We need to know timestamp of the file on the server.
    // We have immediate access to the parent folder, but not to the file itself.
    // So first reload parent folder and then get the file by name from that info.
    api.invalidateForPath(remotePath.parent ?: remotePath)
    // A missing server entry or a missing API counts as not synced.
    val fileInfo = api.getFileNode(remotePath, false) ?: return false
    // Synced means the local timestamp equals the server's last-modified value exactly, with no
    // tolerance.
    return localFile.timeStamp == fileInfo.lastModified
  }

  suspend fun uploadFileToRemote(localFile: VirtualFile, remotePath: JupyterRemotePath): JupyterFileInfo {
    return reportRawProgress { progressReporter ->
      progressReporter.text(JupyterRemoteBundle.message("Jupyter.remote.save.file.to.server.progress.text", localFile.name))

      val api = remotePath.getFileContentsApi() ?: error("Contents API is not available")
      val inputStream = localFile.inputStream
      val streamSize = localFile.length
      // Files below 40 MiB are sent in one piece, larger ones are streamed in batches
      if (streamSize < 40L * 1024 * 1024) {
        inputStream.close()
        val content = localFile.readBytes()
        api.writeFileBytes(remotePath, content)
      }
      else {
        // Larger files are copied in chunks of UPLOAD_BATCH_SIZE_BYTES (20 MiB), so a 100 MiB file
        // takes five writes and memory holds one chunk at a time.
        val fileWriter = api.fileWriter(remotePath)
        inputStream.use {
          fileWriter.use {
            inputStream.copyToAsync(
              fileWriter,
              UPLOAD_BATCH_SIZE_BYTES,
              progressHandler = JupyterContentSyncHelperUploadFileToRemoteClosure2x1x1x1(progressReporter, streamSize)
            )
          }
        }
        // The writer's file info is read only after both streams are closed by the use blocks; if
        // none is available, the upload fails with an error.
        fileWriter.fileInfo ?: error("Cannot get saved file ${localFile.name}")
      }
    }
  }
}
