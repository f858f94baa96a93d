/*
 * Exposes the contents of Jupyter remote servers as virtual files in the IntelliJ VFS. Cache and
 * structure lookups go to the JupyterRemoteVfsStructureManager service, and server calls go to the
 * file contents API attached to each remote path. String-path lookups parse the path against known
 * authorities and read only the cache, while the suspend methods load file info or content from
 * the server. Create methods return a new virtual file at once and do the server work later on
 * JupyterFsCoroutineScope with the IO dispatcher, so the file may exist locally before it exists
 * on the server.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.remote.vfs.file.JupyterContentSyncHelper
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.JupyterFsCoroutineScope
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.fileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.NonPhysicalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileListener
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.util.concurrency.ThreadingAssertions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * VFS provider to work with Jupyter Remote servers
 *
 * Path format is: [[JUPYTER_REMOTE_SCHEME]]://{authority}/{rest_path}
 */
abstract class JupyterRemoteFileSystem : VirtualFileSystem(), Disposable.Default, NonPhysicalFileSystem {
  /**
   * Resolved through service() on every access, so this class keeps no reference of its own.
   */
  private val structure: JupyterRemoteVfsStructureManager
    get() = service()

  internal val scope: JupyterFsCoroutineScope
    get() = service()


  /**
   * Returns virtual file representing [authority].
   */
  fun getOrCreateAuthority(authority: String): JupyterRemoteVirtualFile {
    return structure.getOrInitAuthority(authority)
  }

  /**
   * Fetching the authority file first means an unseen authority is created and then deleted. Its
   * local file is cleared before the entry is removed from the structure.
   */
  suspend fun forgetAuthority(authority: String) {
    val virtualFile = getOrCreateAuthority(authority)
    virtualFile.clearLocalFile()
    structure.deleteFile(virtualFile)
  }

  /**
   * Returns null when the path cannot be loaded or is a directory, so only regular files have
   * their content synced.
   */
  suspend fun syncFileFromServer(path: JupyterRemotePath): JupyterRemoteVirtualFile? {
    val remoteVirtualFile = getOrLoadFileInfo(path) ?: return null
    if (remoteVirtualFile.isDirectory) return null
    JupyterContentSyncHelper.syncRemoteFileFromServer(remoteVirtualFile)
    return remoteVirtualFile
  }

  suspend fun getOrLoadFileInfo(path: JupyterRemotePath): JupyterRemoteVirtualFile? {
    return structure.getOrLoadFileInfo(path)
  }

  fun findCachedFileByPath(path: JupyterRemotePath): JupyterRemoteVirtualFile? {
    return structure.getCachedPath(path)
  }

  fun findCachedChildren(path: JupyterRemotePath): List<JupyterRemoteVirtualFile> {
    return structure.getCachedChildren(path)
  }

  /**
   * There is no server round trip here: this is the same cache-only lookup as findFileByPath.
   */
  override fun refreshAndFindFileByPath(path: String): VirtualFile? {
    return findFileByPath(path)
  }

  /**
   * Returns null when the path matches no known authority or is not cached.
   */
  override fun findFileByPath(path: String): JupyterRemoteVirtualFile? {
    val parsed = parseRemotePath(path) ?: return null
    return findCachedFileByPath(parsed)
  }

  override fun getProtocol(): String {
    return JUPYTER_REMOTE_SCHEME
  }

  override fun isReadOnly(): Boolean = false
  override fun addVirtualFileListener(listener: VirtualFileListener) = Unit
  override fun removeVirtualFileListener(listener: VirtualFileListener) = Unit
  override fun refresh(asynchronous: Boolean) = Unit
  override fun deleteFile(requestor: Any?, file: VirtualFile): Unit = error("Use deleteFileAsync instead")

  override fun renameFile(requestor: Any?, file: VirtualFile, newName: String): Unit = TODO("not implemented")
  override fun moveFile(requestor: Any?, file: VirtualFile, newParent: VirtualFile): Unit = TODO("not implemented")
  override fun copyFile(requestor: Any?, file: VirtualFile, newParent: VirtualFile, copyName: String): VirtualFile = TODO("not implemented")

  /**
   * Returns without touching the cache when the path has no contents API. The cache entry is
   * removed only after the server delete returns, so a throwing delete leaves the entry in place.
   */
  suspend fun deleteAsync(file: JupyterRemoteVirtualFile) {
    val remotePath = file.remotePath
    val fileContentsApi = remotePath.fileContentsApi ?: return
    fileContentsApi.delete(remotePath)
    structure.deleteFile(file)
  }

  /**
   * Requires write access. The returned file is built locally, and the closure creates it on the
   * server later on the IO dispatcher.
   */
  override fun createChildFile(requestor: Any?, vDir: VirtualFile, fileName: String): JupyterRemoteVirtualFile {
    ThreadingAssertions.assertWriteAccess()
    require(vDir is JupyterRemoteVirtualFile)

    val path = vDir.remotePath.resolve(fileName)
    val result = JupyterRemoteVirtualFile(path, false)
    scope.launch(Dispatchers.IO, block = JupyterRemoteFileSystemCreateChildFileClosure(result, path))
    return result
  }

  override fun createChildDirectory(requestor: Any?, vDir: VirtualFile, dirName: String): JupyterRemoteVirtualFile {
    ThreadingAssertions.assertWriteAccess()
    require(vDir is JupyterRemoteVirtualFile)

    val newPath = vDir.remotePath.resolve(dirName)
    // Unlike createChildFile, this fails synchronously when no contents API exists.
    val api = newPath.fileContentsApi ?: error("File contents API is not available for $newPath")

    scope.launch(Dispatchers.IO) {
      api.createDirectory(newPath)
    }

    return JupyterRemoteVirtualFile(newPath, true)
  }

  private fun parseRemotePath(path: String): JupyterRemotePath? {
    // The first known authority that prefixes the path wins, so order matters when authorities
    // overlap. For example, with authority "a", the path "a/b//c/" leaves "/b//c/", which trims to
    // "b//c" and splits to [b, "", c], then filters to [b, c].
    val authority = JupyterConnectionSettingsManager.getInstance().knownAuthorities.firstOrNull { path.startsWith(it) } ?: return null
    val subPath = path.substring(authority.length).trim('/').split('/').filter { it.isNotEmpty() }
    return JupyterRemotePath.get(authority, *subPath.toTypedArray())
  }

  companion object {
    const val JUPYTER_REMOTE_SCHEME = "jupyter-remote"

    /**
     * Returns null when nothing is registered for the scheme or when the registered system is of
     * another type.
     */
    fun getInstanceOrNull(): JupyterRemoteFileSystem? {
      return VirtualFileManager.getInstance().getFileSystem(JUPYTER_REMOTE_SCHEME) as? JupyterRemoteFileSystem
    }

    fun getInstance(): JupyterRemoteFileSystem {
      return checkNotNull(getInstanceOrNull()) { "JupyterRemoteFileSystem is not registered in VFS" }
    }
  }
}
