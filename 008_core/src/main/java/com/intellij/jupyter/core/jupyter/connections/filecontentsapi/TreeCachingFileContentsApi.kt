/*
 * Wraps another FileContentsApi with an in-memory cache of directory listings keyed by remote
 * path, capped by total child count and expired an hour after writing. Lookups try the exact
 * cached entry first, then, for metadata-only requests, the parent's cached children, and only
 * then the forwarded API, storing only directories fetched with content. Every mutating call is
 * forwarded first and then drops the affected parent listings, plus the whole cached subtree for
 * delete and rename, so later lookups refetch.
 */
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.util.Disposer
import java.util.concurrent.TimeUnit

class TreeCachingFileContentsApi(private val forward: FileContentsApi) : CachingFileContentsApi {
  // Each entry weighs its children count plus one for the node itself.
  private val directoryContents: Cache<JupyterRemotePath, JupyterFileInfo> =
    Caffeine.newBuilder()
      .expireAfterWrite(1, TimeUnit.HOURS)
      .weigher<JupyterRemotePath, JupyterFileInfo> { _, dir -> (dir.children?.size ?: 0) + 1 }
      .maximumWeight(10_000)
      .build()

  init {
    // Ties the forwarded API's lifetime to this wrapper, so disposing the wrapper also disposes
    // it.
    Disposer.register(this, forward)
  }

  override fun dispose() {
    directoryContents.invalidateAll()
  }

  override fun invalidateAll() {
    directoryContents.invalidateAll()
  }

  override fun invalidateForPath(path: JupyterRemotePath) {
    // Snapshots the keys before filtering, then drops the path and every cached descendant, e.g.
    // invalidating /a removes /a and /a/b.
    val invalidateKeys = directoryContents.asMap().toMap().keys.filter { path.isParentForOrEqual(it) }
    directoryContents.invalidateAll(invalidateKeys)
  }

  override fun getCachedPath(path: JupyterRemotePath): JupyterFileInfo? {
    return directoryContents.getIfPresent(path)
  }

  override suspend fun getFileNode(path: JupyterRemotePath, withFileContent: Boolean): JupyterFileInfo? {
    directoryContents.getIfPresent(path)?.let {
      return it
    }
    val parent = path.parent

    // A metadata-only request can be served from the parent's cached listing, e.g. a cached /a
    // with child b answers /a/b without a remote call.
    if (!withFileContent && parent != null) {
      val parentDirectory = directoryContents.getIfPresent(parent)
      val cachedNode = parentDirectory?.children?.firstOrNull { it.name == path.name }
      if (cachedNode != null) return cachedNode
    }

    val info = forward.getFileNode(path, withFileContent)

    if (info == null) return null

    // Only directories fetched with content are stored, so each cached entry carries the children
    // that the weigher counts.
    if (info.isDirectory && withFileContent) {
      directoryContents.put(path, info)
    }
    return info
  }

  override fun fileWriter(path: JupyterRemotePath): FileWriterOutputStream {
    val stream = forward.fileWriter(path)
    return object : FileWriterOutputStream() {
      override fun write(b: Int) = stream.write(b)
      override fun write(b: ByteArray, off: Int, len: Int) = stream.write(b, off, len)
      override fun flush() = stream.flush()
      override val fileInfo: JupyterFileInfo? get() = stream.fileInfo

      override fun close() {
        stream.close()
        // Invalidates after the underlying stream closes, so the parent listing is refetched with
        // the finished write.
        invalidateParent(path)
      }
    }
  }

  override suspend fun writeFileBytes(path: JupyterRemotePath, bytes: ByteArray): JupyterFileInfo? {
    val newModel = forward.writeFileBytes(path, bytes)
    invalidateParent(path)
    return newModel
  }

  override suspend fun createDirectory(path: JupyterRemotePath): JupyterFileInfo? {
    val result = forward.createDirectory(path)
    invalidateParent(path)
    return result
  }

  override suspend fun delete(path: JupyterRemotePath) {
    forward.delete(path)
    invalidateParent(path)
    invalidateForPath(path)
  }

  override suspend fun rename(oldPath: JupyterRemotePath, newPath: JupyterRemotePath): JupyterFileInfo? {
    val result = forward.rename(oldPath, newPath)
    invalidateParent(oldPath)
    // Both parent listings change, and the moved subtree under the old path is dropped.
    invalidateParent(newPath)
    invalidateForPath(oldPath)
    return result
  }

  override suspend fun copy(originalPath: JupyterRemotePath, targetPath: JupyterRemotePath): JupyterFileInfo? {
    val result = forward.copy(originalPath, targetPath)
    invalidateParent(targetPath)
    invalidateParent(originalPath)
    return result
  }

  private fun invalidateParent(path: JupyterRemotePath) {
    // A path without a parent invalidates its own entry instead.
    val parent = path.parent ?: path
    directoryContents.invalidate(parent)
  }
}
