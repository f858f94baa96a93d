package com.intellij.jupyter.core.jupyter.remote.vfs.file

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.jupyter.core.jupyter.connections.fus.JupyterConnectionsCollector
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.fileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.NewVirtualFile
import com.intellij.openapi.vfs.readBytes
import com.intellij.platform.util.progress.reportRawProgress
import com.intellij.util.io.copyToAsync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object JupyterContentSyncHelper {
  /**
   * Max size to upload in a single batch (20MB)
   */
  private const val UPLOAD_BATCH_SIZE_BYTES: Int = 20 * 1024 * 1024

  /**
   * Upload the file to the server,
   * if the file's [VirtualFile.getTimeStamp] differs from [JupyterFileInfo.lastModified] on server.
   * Otherwise, does nothing.
   *
   * @see checkIsRemoteFileSynced
   */
  suspend fun syncRemoteFileFromLocal(file: JupyterRemoteVirtualFile): Unit = withContext(Dispatchers.IO) {
    if (checkIsRemoteFileSynced(file)) {
      return@withContext
    }
    val startedUploadingMillis = System.currentTimeMillis()

    val localFile = file.localFile
    val savedFileInfo = uploadFileToRemote(localFile, file.remotePath)

    // Adopting the server's lastModified as the local timestamp is what lets
    // checkIsRemoteFileSynced return true on the next sync; if the server reports none, the local
    // timestamp is kept.
    if (localFile is NewVirtualFile) {
      localFile.timeStamp = savedFileInfo.lastModified ?: localFile.timeStamp
    }

    val finishedUploadingMillis = System.currentTimeMillis()
    val uploadingDurationMillis = finishedUploadingMillis - startedUploadingMillis
    JupyterConnectionsCollector.logFsUpload(localFile.fileType, localFile.length, uploadingDurationMillis)
  }

  /**
   * Syncs the file with its version on the server, running on the IO dispatcher.
   *
   * @see syncRemoteFileFromLocal
   */
  suspend fun syncRemoteFileFromServer(file: JupyterRemoteVirtualFile): Unit =
    withContext(Dispatchers.IO, JupyterContentSyncHelperSyncRemoteFileFromServerClosure2(file))

  /**
   * @return true if remote file's [JupyterFileInfo.lastModified] equals to the file's [VirtualFile.getTimeStamp]
   */
  suspend fun checkIsRemoteFileSynced(file: JupyterRemoteVirtualFile): Boolean {
    val contentsApi = file.api ?: return false
    val remotePath = file.remotePath
    val localFile = file.localFile

    // The listing of the parent directory is dropped first so the lookup below fetches fresh
    // metadata from the server instead of a cached lastModified; the parent is used because file
    // nodes are listed per directory, and a root path has no parent.
    contentsApi.invalidateForPath(remotePath.parent ?: remotePath)

    val remoteFileInfo = contentsApi.getFileNode(remotePath, false) ?: return false
    // A server entry without a modification time is treated as out of sync, which forces an
    // upload.
    val lastModifiedOnServer = remoteFileInfo.lastModified ?: return false
    return localFile.timeStamp == lastModifiedOnServer
  }

  /**
   * Uploads a given virtual file to remote.
   */
  suspend fun uploadFileToRemote(localFile: VirtualFile, remotePath: JupyterRemotePath): JupyterFileInfo {
    return reportRawProgress { reporter ->
      reporter.text(JupyterRemoteBundle.message("Jupyter.remote.save.file.to.server.progress.text", localFile.name))

      val contentsApi = remotePath.fileContentsApi ?: error("Contents API is not available")
      // The streaming branch reads from the stream; the small-file branch closes it and reads the
      // bytes separately.
      val inputStream = localFile.getInputStream()
      val fileSize = localFile.length
      // Smaller files (under 40MB) are written in one request, larger ones are streamed in batches
      val isSmallFile = fileSize < 40 * 1024 * 1024

      val fileInfo = if (isSmallFile) {
        inputStream.close()
        val fileContent = localFile.readBytes()
        contentsApi.writeFileBytes(remotePath, fileContent) ?: error("Cannot save file ${localFile.name}")
      }
      else {
        val fileWriter = contentsApi.fileWriter(remotePath)
        inputStream.use {
          fileWriter.use {
            inputStream.copyToAsync(fileWriter,
                                    UPLOAD_BATCH_SIZE_BYTES,
                                    uploadProgressCallback = JupyterContentSyncHelperUploadFileToRemoteClosure2x1x1x1(reporter, fileSize))
          }
        }
        // A stream writer exposes the saved file info only after it is closed, so this runs after
        // the use blocks.
        fileWriter.fileInfo ?: error("Cannot get saved file ${localFile.name}")
      }
      fileInfo
    }
  }
}
