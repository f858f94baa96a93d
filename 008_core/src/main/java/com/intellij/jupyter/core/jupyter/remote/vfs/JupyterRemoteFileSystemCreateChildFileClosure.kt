/*
 * Pushes a newly created child file to the server. The virtual file's local content is synced
 * first, and then the server file is created through the path's file contents API.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.jupyter.core.jupyter.remote.vfs.file.JupyterContentSyncHelper
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.fileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import kotlinx.coroutines.CoroutineScope

internal class JupyterRemoteFileSystemCreateChildFileClosure(
  private val virtualFile: JupyterRemoteVirtualFile,
  private val remotePath: JupyterRemotePath,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    JupyterContentSyncHelper.syncRemoteFileFromLocal(virtualFile)

    // Without a contents API for this path, the local sync has still run, but no server file is
    // created.
    val fileContentsApi = remotePath.fileContentsApi ?: return
    // Opening and closing a writer creates the file on the server
    fileContentsApi.fileWriter(remotePath).close()
  }
}
