/*
 * Loads one path's metadata from the server and registers a matching local virtual file. Parent
 * directories are initialised before the file is created. The new file is stored in the manager's
 * map only if no entry for that path exists yet.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.getFileMetadata
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.fileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class JupyterRemoteVfsStructureManagerAsyncLoadInfoFromServerClosure(
  private val path: JupyterRemotePath,
  private val manager: JupyterRemoteVfsStructureManager,
) : suspend (CoroutineScope) -> JupyterRemoteVirtualFile? {
  override suspend fun invoke(scope: CoroutineScope): JupyterRemoteVirtualFile? {
    // A missing API is an error, while missing metadata means the file does not exist, and the
    // closure returns null.
    val fileContentsApi = path.fileContentsApi ?: throw IllegalStateException("File contents API is not available for $path")
    val fileInfo = fileContentsApi.getFileMetadata(path) ?: return null

    manager.initParentDirectories(path)

    val newFile = manager.createLocalFile(path, fileInfo.isDirectory)

    // putIfAbsent keeps any earlier entry, yet this closure still returns its own new file.
    manager.files.putIfAbsent(path, CompletableDeferred(newFile))

    return newFile
  }
}
