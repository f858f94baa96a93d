/*
 * Adds a tree cache and change notifications to a Jupyter server's file contents API. An
 * HTTP-backed API is wrapped by a tree cache, and this object owns both. Lookups and invalidation
 * pass straight through. Writes, directory creation, deletes, renames and copies delegate first
 * and then publish a directory-changed event for each affected parent folder. If the delegated
 * call throws, no event is sent.
 */
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.intellij.jupyter.core.jupyter.connections.client.JupyterClientImpl
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterVFileEvent
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer

internal class JupyterFsClientImpl(val client: JupyterClientImpl) : CachingFileContentsApi, Disposable.Default {
  /**
   * A sync publisher runs subscribers on the calling thread, inside the suspend call that raised
   * the event.
   */
  private val eventPublisher = ApplicationManager.getApplication().messageBus.syncPublisher(JupyterVFileEvent.TOPIC)

  /**
   * Both layers are registered as children of this instance, so Disposer releases them with it;
   * the cache sits in front of the HTTP session.
   */
  private val internalApi: TreeCachingFileContentsApi =
    HttpSessionFileContentsApi(client).also { Disposer.register(this, it) }.let {
      TreeCachingFileContentsApi(it).also { Disposer.register(this, it) }
    }

  override fun getCachedPath(path: JupyterRemotePath): JupyterFileInfo? {
    return internalApi.getCachedPath(path)
  }

  override fun invalidateAll() {
    internalApi.invalidateAll()
  }

  override fun invalidateForPath(path: JupyterRemotePath) {
    internalApi.invalidateForPath(path)
  }

  override suspend fun getFileNode(path: JupyterRemotePath, withFileContent: Boolean): JupyterFileInfo? {
    return internalApi.getFileNode(path, withFileContent)
  }

  override fun fileWriter(path: JupyterRemotePath): FileWriterOutputStream {
    // The returned stream wraps the cached writer and also gets this client and the path.
    return JupyterFsClientImplFileWriterClosure(internalApi.fileWriter(path), this, path)
  }

  override suspend fun writeFileBytes(path: JupyterRemotePath, bytes: ByteArray): JupyterFileInfo? {
    return internalApi.writeFileBytes(path, bytes).also { notifyDirectoryChanged(path.parent) }
  }

  override suspend fun createDirectory(path: JupyterRemotePath): JupyterFileInfo? {
    return internalApi.createDirectory(path).also { notifyDirectoryChanged(path.parent) }
  }

  override suspend fun delete(path: JupyterRemotePath) {
    internalApi.delete(path)
    notifyDirectoryChanged(path.parent)
    // A second event for the parent; for a path with no parent, this one names the deleted path
    // itself.
    eventPublisher.invoke(JupyterVFileEvent.DirectoryContentChanged(path.parent ?: path))
  }

  override suspend fun rename(oldPath: JupyterRemotePath, newPath: JupyterRemotePath): JupyterFileInfo? {
    return internalApi.rename(oldPath, newPath).also {
      // distinct turns a rename within one folder, e.g. /a/x to /a/y, into a single event for /a;
      // null parents are dropped.
      listOfNotNull(oldPath.parent, newPath.parent).distinct().forEach {
        notifyDirectoryChanged(it)
      }
    }
  }

  override suspend fun copy(originalPath: JupyterRemotePath, targetPath: JupyterRemotePath): JupyterFileInfo? {
    return internalApi.copy(originalPath, targetPath).also {
      listOfNotNull(originalPath.parent, targetPath.parent).distinct().forEach {
        notifyDirectoryChanged(it)
      }
    }
  }

  internal fun notifyDirectoryChanged(directoryPath: JupyterRemotePath?) {
    // A null directory, as for a path without a parent, publishes nothing.
    directoryPath ?: return
    eventPublisher.invoke(JupyterVFileEvent.DirectoryContentChanged(directoryPath))
  }
}
