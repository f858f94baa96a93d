package com.intellij.jupyter.core.jupyter.remote.vfs.file

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.fus.JupyterConnectionsCollector
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.vfs.newvfs.NewVirtualFile
import com.intellij.platform.util.progress.reportRawProgress
import kotlinx.coroutines.CoroutineScope

/**
 * Synchronize remote file if current local data is not actual for it
 * This function should be called only for files
 */
private suspend fun CoroutineScope.syncRemoteFileFromServer(file: JupyterRemoteVirtualFile) {
  if (file.isDirectory) return // synchronize files only

  if (JupyterContentSyncHelper.checkIsRemoteFileSynced(file)) return

  val start = System.currentTimeMillis()
  val contentsApi = file.api ?: error("Contents API is not available")
  val remotePath = file.remotePath
  val vFile = file.localFile
  val fileNode = reportRawProgress { progress ->
    progress.text(JupyterRemoteBundle.message("Jupyter.remote.download.file.from.server.progress.text", vFile.name))
    contentsApi.getFileNode(remotePath, withFileContent = true)
    ?: error("File $remotePath not found")
  }
  // Each error above and here throws before anything is written to the local file.
  val content = fileNode.bytes ?: error("Cannot get content for file $remotePath")
  edtWriteAction {
    // Opened and written only inside this EDT write action, as VFS content changes require.
    vFile.getOutputStream(this).use {
      it.write(content)
    }
  }
  (vFile as NewVirtualFile).let {
    it.timeStamp = fileNode.lastModified ?: it.timeStamp
  }
  val end = System.currentTimeMillis()
  // Duration spans both the download and the local write.
  JupyterConnectionsCollector.logFsDownload(vFile.fileType, vFile.length, end - start)
}
