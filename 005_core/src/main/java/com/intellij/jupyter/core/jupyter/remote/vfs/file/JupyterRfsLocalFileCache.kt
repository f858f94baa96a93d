/*
 * Mirrors remote Jupyter paths as real files and directories under a folder in the IDE system
 * directory, so each remote path gets a local VirtualFile. getOrCreateLocalFile maps the path
 * through toLocalPath, makes the entry on disk match the requested kind, and returns it through
 * the VFS; deleteLocalFile removes the entry recursively.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs.file

import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.notebooks.core.remote.RemotePath
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.io.delete
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.createDirectories
import kotlin.io.path.createDirectory
import kotlin.io.path.createFile
import kotlin.io.path.exists
import kotlin.io.path.isDirectory

@Service(Service.Level.APP)
class JupyterRfsLocalFileCache : Disposable.Default {
  companion object {
    /**
     * Absolute, so every path that toLocalPath builds from it is absolute too.
     */
    private val root: Path = Paths.get(PathManager.getSystemPath(), "jupyterRemote").toAbsolutePath()

    fun getInstance(): JupyterRfsLocalFileCache = service()
  }

  private val syncObj = Any()

  fun getOrCreateLocalFile(path: JupyterRemotePath, isDirectory: Boolean): VirtualFile = synchronized(syncObj) {
    val localPath = toLocalPath(path)
    // An entry of the wrong kind, such as a file where a directory is requested, is deleted
    // recursively so that it can be recreated below.
    if (localPath.exists() && localPath.isDirectory() != isDirectory) {
      localPath.delete(true)
    }
    if (!localPath.exists()) {
      localPath.parent.createDirectories()
      if (isDirectory) {
        localPath.createDirectory()
      }
      else {
        localPath.createFile()
      }
    }
    // Refreshes the VFS when needed, because the entry may have been created on disk just above.
    val file = VfsUtil.findFile(localPath, true)
               ?: error("Can't find created local file by path $localPath")
    file
  }

  fun deleteLocalFile(path: JupyterRemotePath) {
    val localPath = toLocalPath(path)
    if (localPath.exists()) {
      localPath.delete(true)
    }
  }

  fun toLocalPath(path: JupyterRemotePath): Path = root.resolve("files").resolve(RemotePath.escapeLocalPathForRemoteUsage(path.fullPath))
}
