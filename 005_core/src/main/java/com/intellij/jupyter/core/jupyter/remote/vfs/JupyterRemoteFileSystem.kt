/*
 * Exposes Jupyter server contents as a non-physical IntelliJ virtual file system under the
 * jupyter-remote protocol. String-path lookups are matched against the known connection
 * authorities and answered only from the cached tree held by the JupyterRemoteVfsStructureManager
 * service, while suspend methods load file info, pull content from the server or delete remotely.
 * Creating a child file or directory returns a new virtual file at once and does the server-side
 * work in a coroutine on the shared JupyterFsCoroutineScope.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.remote.vfs.file.JupyterContentSyncHelper
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.JupyterFsCoroutineScope
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.getFileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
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

abstract class JupyterRemoteFileSystem : VirtualFileSystem(), Disposable.Default, NonPhysicalFileSystem {
  /**
   * Looked up from the application services on every access instead of being stored in a field.
   */
  private val structure: JupyterRemoteVfsStructureManager
    get() = service<JupyterRemoteVfsStructureManager>()

  protected val scope: JupyterFsCoroutineScope
    get() = service<JupyterFsCoroutineScope>()

  fun getOrCreateAuthority(authority: String): JupyterRemoteVirtualFile {
    return structure.getOrInitAuthority(authority)
  }

  /**
   * For an authority not seen before, this first creates its root and then deletes it again; the
   * local file is cleared before the root leaves the structure.
   */
  suspend fun forgetAuthority(authority: String) {
    val authorityFile = getOrCreateAuthority(authority)
    authorityFile.clearLocalFile()
    structure.deleteFile(authorityFile)
  }

  /**
   * Synchronizes the content of a remote file from the server to the local virtual file system.
   *
   * This method fetches or loads the remote file information based on the provided
   * [JupyterRemotePath] (path). If the file is a regular file, its content is then
   * synchronized with the server.
   */
  suspend fun syncFileFromServer(path: JupyterRemotePath): JupyterRemoteVirtualFile? {
    // Null is returned both for a path that cannot be loaded and for a directory, so callers
    // cannot tell the two apart.
    val file = getOrLoadFileInfo(path) ?: return null
    if (file.isDirectory) return null
    JupyterContentSyncHelper.syncRemoteFileFromServer(file)
    return file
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
   * No server round trip happens here: a refresh repeats the cache lookup.
   */
  override fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

  override fun findFileByPath(path: String): JupyterRemoteVirtualFile? {
    // Only cached entries are returned, so a file that exists on the server but was never loaded
    // yields null.
    val path = parseRemotePath(path) ?: return null
    return findCachedFileByPath(path)
  }

  /**
   * Synchronous deletion always throws; callers must go through deleteAsync.
   */
  public override fun deleteFile(requestor: Any?, file: VirtualFile) {
    error("Use deleteFileAsync instead")
  }

  suspend fun deleteAsync(file: JupyterRemoteVirtualFile) {
    val path = file.remotePath
    // Without a contents API it returns silently and leaves the cache untouched; the server delete
    // runs first, so if it throws the file stays cached.
    val api = getFileContentsApi(path) ?: return
    api.delete(path)
    structure.deleteFile(file)
  }

  override fun createChildFile(requestor: Any?, vDir: VirtualFile, fileName: String): JupyterRemoteVirtualFile {
    // Must run inside a write action, and the parent must be a remote virtual file or an
    // IllegalArgumentException is thrown.
    ThreadingAssertions.assertWriteAccess()
    require(vDir is JupyterRemoteVirtualFile)

    val newPath = vDir.remotePath.resolve(fileName)
    val virtualFile = JupyterRemoteVirtualFile(newPath, false)
    // Files with the notebook default extension are returned without any upload; other files are
    // pushed from local on the IO dispatcher, and the file is returned before that push finishes.
    if (virtualFile.extension == JupyterFileType.defaultExtension) return virtualFile
    scope.launch(Dispatchers.IO) {
      JupyterContentSyncHelper.syncRemoteFileFromLocal(virtualFile)
    }
    return virtualFile
  }

  override fun createChildDirectory(requestor: Any?, vDir: VirtualFile, dirName: String): JupyterRemoteVirtualFile {
    ThreadingAssertions.assertWriteAccess()
    require(vDir is JupyterRemoteVirtualFile)

    val newPath = vDir.remotePath.resolve(dirName)
    // Unlike createChildFile, a missing contents API fails here synchronously.
    val api = getFileContentsApi(newPath) ?: error("File contents API is not available for $newPath")
    // The directory is created on the server in the background
    scope.launch(Dispatchers.IO, block = JupyterRemoteFileSystemCreateChildDirectoryClosure(api, newPath))
    // Returned before the server has created the directory, so a failure in the background job
    // does not reach this caller.
    return JupyterRemoteVirtualFile(newPath, isDirectory = true)
  }

  override fun getProtocol(): String {
    return JUPYTER_REMOTE_SCHEME
  }

  override fun isReadOnly(): Boolean {
    return false
  }

  override fun addVirtualFileListener(listener: VirtualFileListener) {
  }

  override fun removeVirtualFileListener(listener: VirtualFileListener) {
  }

  override fun refresh(asynchronous: Boolean) {
  }

  override fun renameFile(requestor: Any?, file: VirtualFile, newName: String) {
    TODO("not implemented")
  }

  override fun moveFile(requestor: Any?, file: VirtualFile, newParent: VirtualFile) {
    TODO("not implemented")
  }

  override fun copyFile(requestor: Any?, file: VirtualFile, newParent: VirtualFile, copyName: String): VirtualFile {
    TODO("not implemented")
  }

  private fun parseRemotePath(path: String): JupyterRemotePath? {
    // The first known authority that is a plain string prefix of the path wins. Example:
    // "host/a//b/" gives authority "host", remainder "/a//b/", trimmed to "a//b", split into ["a",
    // "", "b"], filtered to ["a", "b"].
    val authority = JupyterConnectionSettingsManager.instance.knownAuthorities.firstOrNull { path.startsWith(it) } ?: return null
    val afterAuthority = path.substring(authority.length)
    val subPath = afterAuthority.trim('/').split('/').filter { it.isNotEmpty() }
    return JupyterRemotePath.get(authority, *subPath.toTypedArray())
  }

  companion object {
    const val JUPYTER_REMOTE_SCHEME: String = "jupyter-remote"

    /**
     * Null when no file system is registered for the scheme or the registered one is not this
     * class.
     */
    val instanceOrNull: JupyterRemoteFileSystem?
      get() =
        VirtualFileManager.getInstance().getFileSystem(JUPYTER_REMOTE_SCHEME) as? JupyterRemoteFileSystem

    val instance: JupyterRemoteFileSystem
      get() = instanceOrNull ?: error("JupyterRemoteFileSystem is not registered in VFS")
  }
}
