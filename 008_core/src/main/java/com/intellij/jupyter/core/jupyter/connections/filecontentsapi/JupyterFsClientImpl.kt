/*
 * Forwards every file contents call for a Jupyter client to a tree-caching API layered over an
 * HTTP session API. After each create, delete, write, rename, copy or writer close, it publishes
 * DirectoryContentChanged on the application message bus for each affected parent directory.
 * Events go out only after the inner call returns, so a call that throws sends none. Both inner
 * APIs are Disposer children of this object and are disposed with it.
 */
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.intellij.jupyter.core.jupyter.connections.client.JupyterClientImpl
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterVFileEvent
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer

/**
 * Implementation of Jupyter FS client functionality.
 */
class JupyterFsClientImpl(val client: JupyterClientImpl) : CachingFileContentsApi, Disposable.Default {
  private val eventPublisher = ApplicationManager.getApplication().messageBus.syncPublisher(JupyterVFileEvent.TOPIC)

  /**
   * The HTTP API is built first because the cache wraps it, and both are tied to this object's
   * lifetime.
   */
  private val internalApi: TreeCachingFileContentsApi = run {
    val httpClient = HttpSessionFileContentsApi(client).also { Disposer.register(this, it) }
    TreeCachingFileContentsApi(httpClient).also { Disposer.register(this, it) }
  }

  override fun getCachedPath(path: JupyterRemotePath): JupyterFileInfo? = internalApi.getCachedPath(path)

  override fun invalidateAll() = internalApi.invalidateAll()

  override fun invalidateForPath(path: JupyterRemotePath) = internalApi.invalidateForPath(path)

  override suspend fun getFileNode(path: JupyterRemotePath, withFileContent: Boolean) = internalApi.getFileNode(path, withFileContent)

  override suspend fun createDirectory(path: JupyterRemotePath): JupyterFileInfo? {
    val newFile = internalApi.createDirectory(path)
    notifyDirectoryChanged(path.parent)
    return newFile
  }

  override suspend fun delete(path: JupyterRemotePath) {
    internalApi.delete(path)
    notifyDirectoryChanged(path.parent)
    // For a path with no parent, this is the only event sent, and it carries the deleted path
    // itself. For a path with a parent, that parent is announced twice.
    eventPublisher.invoke(JupyterVFileEvent.DirectoryContentChanged(path.parent ?: path))
  }

  override suspend fun writeFileBytes(path: JupyterRemotePath, bytes: ByteArray): JupyterFileInfo? {
    val newFile = internalApi.writeFileBytes(path, bytes)
    notifyDirectoryChanged(path.parent)
    return newFile
  }

  override fun fileWriter(path: JupyterRemotePath): FileWriterOutputStream {
    val stream = internalApi.fileWriter(path)
    return object : FileWriterOutputStream() {
      override val fileInfo: JupyterFileInfo? get() = stream.fileInfo

      override fun write(b: Int) = stream.write(b)

      override fun write(b: ByteArray, off: Int, len: Int) = stream.write(b, off, len)

      override fun flush() = stream.flush()

      // The change is announced once, on close, rather than on each write. If stream.close()
      // throws, no event is sent.
      override fun close() {
        stream.close()
        notifyDirectoryChanged(path.parent)
      }
    }
  }

  override suspend fun rename(oldPath: JupyterRemotePath, newPath: JupyterRemotePath): JupyterFileInfo? {
    val result = internalApi.rename(oldPath, newPath)
    // distinct() keeps a rename within one directory, such as a/x to a/y, to a single event for a.
    // Null parents of root-level paths are dropped.
    listOfNotNull(oldPath.parent, newPath.parent).distinct().forEach {
      notifyDirectoryChanged(it)
    }
    return result
  }

  override suspend fun copy(originalPath: JupyterRemotePath, targetPath: JupyterRemotePath): JupyterFileInfo? {
    val result = internalApi.copy(originalPath, targetPath)
    listOfNotNull(originalPath.parent, targetPath.parent).distinct().forEach {
      notifyDirectoryChanged(it)
    }
    return result
  }

  private fun notifyDirectoryChanged(directoryPath: JupyterRemotePath?) {
    // A null directory returns early without publishing anything.
    eventPublisher.invoke(JupyterVFileEvent.DirectoryContentChanged(directoryPath ?: return))
  }
}
