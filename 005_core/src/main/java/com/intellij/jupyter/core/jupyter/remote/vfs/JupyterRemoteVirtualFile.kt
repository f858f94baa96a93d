/*
 * Represents a file or directory on a Jupyter server and backs it with a local cached copy from
 * JupyterRfsLocalFileCache. Name, path, parent and children come from the remote path and the
 * remote file system's cache. Content, length, stamps, refresh and user data are forwarded to the
 * local file. Writes go through JupyterFsFileOutputStream, and writability follows the client
 * resolved from the path. The local copy is tagged with a key pointing back at this object, so
 * code that only sees the local file can reach the remote one.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.jupyter.core.jupyter.connections.client.JupyterClient
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.CachingFileContentsApi
import com.intellij.jupyter.core.jupyter.remote.vfs.file.JupyterRfsLocalFileCache
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.getJupyterClient
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerBase
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.io.OutputStream

/**
 * Being a data class, equality and hashCode use only remotePath and isRemoteDirectory, so two
 * instances for the same path and kind compare equal even when they hold different local files.
 */
data class JupyterRemoteVirtualFile(val remotePath: JupyterRemotePath,
                                    val isRemoteDirectory: Boolean) : VirtualFile() {
  override fun getName(): String {
    return remotePath.nameOrAuthority
  }

  override fun getPath(): String {
    return remotePath.fullPath
  }

  /**
   * Reads the client's cached status rather than querying the server, so a missing client or any
   * status other than Success gives false.
   */
  override fun isWritable(): Boolean {
    val jupyterClient = client
    val connectionStatus = jupyterClient?.cachedConnectionStatus
    return connectionStatus is JupyterConnectionStatus.Success
  }

  override fun getFileSystem() = JupyterRemoteFileSystem.instance

  override fun getInputStream() = localFile.inputStream

  override fun getLength() = localFile.length

  override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream {
    return JupyterFsFileOutputStream(this)
  }

  override fun isDirectory() = isRemoteDirectory

  override fun getModificationStamp() = localFile.modificationStamp

  override fun getModificationCount() = localFile.modificationCount

  override fun getTimeStamp() = localFile.timeStamp

  /**
   * A path with no parent, such as a root, gives null without any lookup.
   */
  override fun getParent() = remotePath.parent?.let { JupyterRemoteFileSystem.instance.findCachedFileByPath(it) }

  override fun getChildren(): Array<JupyterRemoteVirtualFile> {
    return JupyterRemoteFileSystem.instance.findCachedChildren(remotePath).toTypedArray()
  }

  /**
   * Unlike recreateLocalFile, this leaves localFile pointing at the previous object.
   */
  fun clearLocalFile() {
    JupyterRfsLocalFileCache.getInstance().deleteLocalFile(remotePath)
  }

  /**
   * Because user data is delegated to localFile, anything stored on the old local file stays with
   * it, while initLocalFile tags the new one with the back-reference key again.
   */
  fun recreateLocalFile() {
    JupyterRfsLocalFileCache.getInstance().deleteLocalFile(remotePath)
    localFile = initLocalFile()
  }

  override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) {
    localFile.refresh(asynchronous, recursive, postRunnable)
  }

  override fun isValid() = true

  override fun contentsToByteArray() = localFile.contentsToByteArray()

  override fun copyUserDataTo(other: UserDataHolderBase) {
    localFile.copyUserDataTo(other)
  }

  override fun <T : Any?> getUserData(key: Key<T>) = localFile.getUserData(key)

  override fun <T : Any?> putUserData(key: Key<T>, value: T?) {
    localFile.putUserData(key, value)
  }

  override fun <T : Any?> getCopyableUserData(key: Key<T>) = localFile.getCopyableUserData(key)

  override fun <T : Any?> putCopyableUserData(key: Key<T>, value: T?) {
    localFile.putCopyableUserData(key, value)
  }

  override fun <T : Any?> replace(key: Key<T>, oldValue: T?, newValue: T?) = localFile.replace(key, oldValue, newValue)

  override fun <T : Any?> putUserDataIfAbsent(key: Key<T>, value: T) = localFile.putUserDataIfAbsent(key, value)

  override fun copyCopyableDataTo(clone: UserDataHolderBase) {
    localFile.copyCopyableDataTo(clone)
  }

  override fun isUserDataEmpty() = localFile.isUserDataEmpty

  /**
   * Initializers and init blocks run in textual order, so this must stay above the init block:
   * putUserData there delegates to localFile and needs it set.
   */
  internal var localFile = initLocalFile()

  val localFilePath = JupyterRfsLocalFileCache.getInstance().toLocalPath(remotePath)

  /**
   * Resolved again on each access instead of being stored, so it follows whatever client the path
   * maps to at that moment.
   */
  private val client: JupyterClient?
    get() = remotePath.getJupyterClient()

  val api: CachingFileContentsApi?
    get() = client?.fileContentsApi

  private fun initLocalFile(): VirtualFile {
    return JupyterRfsLocalFileCache.getInstance().getOrCreateLocalFile(remotePath, isRemoteDirectory)
      .apply { putUserData(JUPYTER_REMOTE_VIRTUAL_FILE_KEY, this@JupyterRemoteVirtualFile) }
  }

  init {
    // Through delegation, this flag is stored on the local file.
    putUserData(FileDocumentManagerBase.TRACK_NON_PHYSICAL, true)
  }

  companion object {
    /**
     * Read by JupyterRemoteVirtualFileChangeListener to map a changed local cache file back to its
     * remote wrapper.
     */
    val JUPYTER_REMOTE_VIRTUAL_FILE_KEY = Key.create<JupyterRemoteVirtualFile>("JUPYTER_REMOTE_VIRTUAL_FILE")
  }
}
