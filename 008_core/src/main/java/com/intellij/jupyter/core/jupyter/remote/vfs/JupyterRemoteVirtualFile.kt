package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.jupyter.core.jupyter.connections.client.JupyterClient
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.CachingFileContentsApi
import com.intellij.jupyter.core.jupyter.remote.vfs.file.JupyterRfsLocalFileCache
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.jupyterClient
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path

/**
 * Virtual file that represents remote file on Jupyter server.
 *
 * On creation, obtains a local file via [JupyterRfsLocalFileCache.getOrCreateLocalFile] that provides
 * [VirtualFile] functionality.
 *
 * [getChildren] returns already cached instances of [JupyterRemoteVirtualFile].
 */
@Suppress("UnstableApiUsage")
data class JupyterRemoteVirtualFile(
  val remotePath: JupyterRemotePath,
  val isRemoteDirectory: Boolean,
) : VirtualFile() {

  /**
   * Resolved once at construction from the remote path; stays null when no client matches, which
   * makes isWritable false.
   */
  private val client: JupyterClient? = remotePath.jupyterClient

  /**
   * Uses remote path to get corresponding API connection.
   */
  val api: CachingFileContentsApi? = client?.fileContentsApi

  /**
   * Created eagerly so every content, length and stamp accessor below can delegate without a null
   * check. recreateLocalFile replaces it.
   */
  internal var localFile = initLocalFile()

  /**
   * [java.nio.file.Path] of the local file.
   */
  val localFilePath: Path = JupyterRfsLocalFileCache.getInstance().toLocalPath(remotePath)

  /**
   * Uses nameOrAuthority so that a root path, which has no file name, still shows a non-empty
   * name.
   */
  override fun getName(): String = remotePath.nameOrAuthority

  override fun getPath(): String = remotePath.fullPath

  /**
   * Writes go through a dedicated stream bound to this file rather than the local copy; the
   * requestor and stamp arguments are ignored.
   */
  override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream =
    JupyterFsFileOutputStream(this)

  /**
   * Returns only children already cached in the file system and never lists the server, so an
   * unvisited directory yields an empty array.
   */
  override fun getChildren(): Array<JupyterRemoteVirtualFile> =
    JupyterRemoteFileSystem.getInstance().findCachedChildren(remotePath).toTypedArray()

  fun clearLocalFile(): Unit = JupyterRfsLocalFileCache.getInstance().deleteLocalFile(remotePath)

  fun recreateLocalFile() {
    JupyterRfsLocalFileCache.getInstance().deleteLocalFile(remotePath)
    localFile = initLocalFile()
  }

  /** Refreshes the underlying local file. */
  override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) {
    localFile.refresh(asynchronous, recursive, postRunnable)
  }

  override fun contentsToByteArray(): ByteArray = localFile.contentsToByteArray()

  override fun getInputStream(): InputStream = localFile.inputStream

  override fun getLength(): Long = localFile.length

  override fun getFileSystem(): JupyterRemoteFileSystem = JupyterRemoteFileSystem.getInstance()

  override fun isDirectory(): Boolean = isRemoteDirectory

  override fun getModificationStamp(): Long = localFile.modificationStamp

  override fun getModificationCount(): Long = localFile.modificationCount

  override fun getTimeStamp(): Long = localFile.timeStamp

  /**
   * Always reports valid, regardless of connection state or whether the local copy was deleted.
   */
  override fun isValid(): Boolean = true

  /**
   * Returns null for a root and also when the parent has not been cached yet.
   */
  override fun getParent(): JupyterRemoteVirtualFile? =
    remotePath.parent?.let { JupyterRemoteFileSystem.getInstance().findCachedFileByPath(it) }

  /**
   * Reads the cached status only, so it never blocks on the network; a stale status can still
   * allow a write that fails later.
   */
  override fun isWritable(): Boolean =
    client?.cachedConnectionStatus is JupyterConnectionStatus.Success

  /**
   * Tags the local file with this instance so that change events on the local copy can be mapped
   * back. This runs during construction, so the tag is set before this object is fully
   * initialized.
   */
  private fun initLocalFile(): VirtualFile {
    return JupyterRfsLocalFileCache.getInstance().getOrCreateLocalFile(remotePath, isRemoteDirectory)
      .also { it.putUserData(JUPYTER_REMOTE_VIRTUAL_FILE_KEY, this) }
  }

  companion object {
    /** Used to get [JupyterRemoteVirtualFile] instance from local [VirtualFile] instance. */
    val JUPYTER_REMOTE_VIRTUAL_FILE_KEY: Key<JupyterRemoteVirtualFile> = Key.create("JUPYTER_REMOTE_VIRTUAL_FILE")
  }
}
