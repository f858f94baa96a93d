/*
 * Mirrors remote Jupyter paths as real files or directories under the local root's "files" folder.
 * getOrCreateLocalFile replaces an entry of the wrong kind, creates it with any missing parents,
 * then returns its virtual file. Both methods locate entries through toLocalPath.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs.file

import com.intellij.jupyter.core.jupyter.remote.JupyterRemoteLocalRootManager
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.notebooks.core.remote.RemotePath
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.io.delete
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createDirectory
import kotlin.io.path.createFile

@Service(Service.Level.APP)
class JupyterRfsLocalFileCache : Disposable.Default {
  /**
   * Only getOrCreateLocalFile locks on this, so its check-then-create steps don't interleave.
   */
  private val syncObj = Any()

  fun getOrCreateLocalFile(path: JupyterRemotePath, isDirectory: Boolean): VirtualFile = synchronized(syncObj) {
    val localPath = toLocalPath(path)

    // An entry whose kind differs from the one requested is removed so it can be recreated.
    if (Files.exists(localPath) && Files.isDirectory(localPath) != isDirectory) {
      localPath.delete(recursively = true)
    }

    if (!Files.exists(localPath)) {
      localPath.parent.createDirectories()
      if (isDirectory) {
        localPath.createDirectory()
      }
      else {
        localPath.createFile()
      }
    }

    // Refreshing lets the VFS see the entry just created on disk.
    checkNotNull(VfsUtil.findFile(localPath, true)) {
      "Can't find created local file by path $localPath"
    }
  }

  fun deleteLocalFile(path: JupyterRemotePath) {
    val localPath = toLocalPath(path)

    if (Files.exists(localPath)) {
      localPath.delete(recursively = true)
    }
  }

  /**
   * The remote path is escaped before it is resolved.
   */
  fun toLocalPath(path: JupyterRemotePath): Path = JupyterRemoteLocalRootManager.getLocalRoot()
    .resolve("files")
    .resolve(RemotePath.escapeLocalPathForRemoteUsage(path.fullPath))

  companion object {
    fun getInstance(): JupyterRfsLocalFileCache = service()
  }
}
