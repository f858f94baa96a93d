package com.intellij.jupyter.core.jupyter.remote.vfs.file

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.fus.JupyterConnectionsCollector
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.vfs.newvfs.NewVirtualFile
import com.intellij.platform.util.progress.internalCurrentStepAsRaw
import kotlinx.coroutines.CoroutineScope

// Downloads the remote file content into its local copy unless it is a directory or already in sync.
internal class JupyterContentSyncHelperSyncRemoteFileFromServerClosure2(
  private val file: JupyterRemoteVirtualFile,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    if (file.isDirectory) return

    // Skipping synced files avoids a redundant download and leaves the local timestamp untouched.
    if (JupyterContentSyncHelper.checkIsRemoteFileSynced(file)) return

    val start = System.currentTimeMillis()

    val api = file.api ?: throw IllegalStateException("Contents API is not available")
    val remotePath = file.remotePath
    val localFile = file.localFile

    val fileInfo = internalCurrentStepAsRaw().use {
      it.reporter.text(JupyterRemoteBundle.message("Jupyter.remote.download.file.from.server.progress.text", localFile.name))
      // Passing true asks for the content along with the node, so the bytes are available below.
      api.getFileNode(remotePath, true)
      ?: throw IllegalStateException("File $remotePath not found")
    }

    val bytes = fileInfo.bytes ?: throw IllegalStateException("Cannot get content for file $remotePath")

    // Writing a virtual file's content needs the write lock, so the stream is opened and filled
    // inside a write action.
    writeAction {
      localFile.getOutputStream(scope).use {
        it.write(bytes)
      }
    }

    (localFile as NewVirtualFile).timeStamp = fileInfo.lastModified ?: localFile.timeStamp

    JupyterConnectionsCollector.logFsDownload(
      localFile.fileType,
      localFile.length,
      System.currentTimeMillis() - start
    )
  }
}
