package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.getFileMetadata
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.getFileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Returns a newly created remote VirtualFile corresponding to the [path],
 * or null if the server has no metadata for it.
 */
internal class JupyterRemoteVfsStructureManagerAsyncLoadInfoFromServerClosure(
  private val path: JupyterRemotePath,
  private val manager: JupyterRemoteVfsStructureManager,
) : suspend (CoroutineScope) -> JupyterRemoteVirtualFile? {
  override suspend fun invoke(scope: CoroutineScope): JupyterRemoteVirtualFile? {
    // A missing contents API is treated as an error, while missing metadata below only yields
    // null.
    val fileContentsApi = getFileContentsApi(path) ?: error("File contents API is not available for $path")

    // Ensure that file exists
    val metadata = fileContentsApi.getFileMetadata(path) ?: return null

    // Init parent directories
    manager.initParentDirectories(path)

    // Parents are initialised first, so the new file can be attached under an existing directory.
    val newVirtualFile = manager.createLocalFile(path, metadata.isDirectory)
    // putIfAbsent keeps an entry already stored by a concurrent load, yet this call still returns
    // its own new file.
    manager.files.putIfAbsent(path, CompletableDeferred(value = newVirtualFile))
    return newVirtualFile
  }
}
