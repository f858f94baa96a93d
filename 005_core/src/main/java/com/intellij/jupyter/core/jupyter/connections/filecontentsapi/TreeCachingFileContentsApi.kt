package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.util.Disposer
import java.util.concurrent.TimeUnit

/**
 * Caches the file tree for directories. Reading of non-empty files keeps out of the caching.
 */
class TreeCachingFileContentsApi(private val forward: FileContentsApi) : CachingFileContentsApi {
  /**
   * Weight is one per entry plus its child count, so the 10000 limit bounds total cached nodes; a
   * directory with 99 children weighs 100.
   */
  private val directoryContents: Cache<JupyterRemotePath, JupyterFileInfo> = Caffeine.newBuilder()
    .expireAfterWrite(1, TimeUnit.HOURS)
    .weigher { _: JupyterRemotePath, nodeInfo: JupyterFileInfo -> 1 + (nodeInfo.children?.size ?: 0) }
    .maximumWeight(10000)
    .build<JupyterRemotePath, JupyterFileInfo>()

  init {
    // Disposing this wrapper also disposes the forwarded api.
    Disposer.register(this, forward)
  }

  override fun dispose() {
    directoryContents.invalidateAll()
  }

  override fun invalidateAll() {
    directoryContents.invalidateAll()
  }

  override fun invalidateForPath(path: JupyterRemotePath) {
    // Snapshot the keys first so invalidation does not run while iterating the live map; this
    // drops the path itself and every cached descendant.
    val keysToRemove = directoryContents.asMap()
      .toMap()
      .keys
      .filter { path.isParentForOrEqual(it) }
    directoryContents.invalidateAll(keysToRemove)
  }

  override fun getCachedPath(path: JupyterRemotePath): JupyterFileInfo? = directoryContents.getIfPresent(path)

  override suspend fun getFileNode(path: JupyterRemotePath, withFileContent: Boolean): JupyterFileInfo? {
    directoryContents.getIfPresent(path)?.let {
      return it
    }

    // without file content requested, the node may already be known from the cached children of its parent
    val parent = path.getParent()
    if (!withFileContent && parent != null) {
      val cachedParent = directoryContents.getIfPresent(parent)
      // Matching by name within the parent's children avoids a remote call for nodes listed in a
      // cached directory.
      val cachedFile = cachedParent?.children?.firstOrNull { it.name == path.getName() }
      if (cachedFile != null) return cachedFile
    }

    val nodeInfo = forward.getFileNode(path, withFileContent) ?: return null

    // no special processing of getting children of files, return as is
    if (!nodeInfo.isDirectory) return nodeInfo

    // if node list without nested nodes requested, don't cache as we don't know if the node is here
    if (withFileContent) directoryContents.put(path, nodeInfo)
    return nodeInfo
  }

  override fun fileWriter(path: JupyterRemotePath): FileWriterOutputStream {
    val fileWriter = forward.fileWriter(path)
    return TreeCachingFileContentsApiFileWriterClosure(fileWriter, this, path)
  }

  override suspend fun writeFileBytes(path: JupyterRemotePath, bytes: ByteArray): JupyterFileInfo? {
    val newModel = forward.writeFileBytes(path, bytes)
    // A write changes the parent's child list, so its cached listing is dropped; a path without a
    // parent invalidates itself.
    invalidateParent(path)
    return newModel
  }

  override suspend fun createDirectory(path: JupyterRemotePath): JupyterFileInfo? {
    val model = forward.createDirectory(path)
    invalidateParent(path)
    return model
  }

  override suspend fun delete(path: JupyterRemotePath) {
    forward.delete(path)
    invalidateParent(path)
    // Both the parent listing and any cached subtree under the deleted path become stale.
    invalidateForPath(path)
  }

  override suspend fun rename(oldPath: JupyterRemotePath, newPath: JupyterRemotePath): JupyterFileInfo? {
    val model = forward.rename(oldPath, newPath)
    // Rename alters two directory listings, the source and the destination.
    invalidateParent(oldPath)
    invalidateParent(newPath)
    // Any cached subtree under the old path no longer exists there.
    invalidateForPath(oldPath)
    return model
  }

  override suspend fun copy(originalPath: JupyterRemotePath, targetPath: JupyterRemotePath): JupyterFileInfo? {
    val model = forward.copy(originalPath, targetPath)
    invalidateParent(targetPath)
    invalidateParent(originalPath)
    return model
  }

  internal fun invalidateParent(path: JupyterRemotePath) {
    directoryContents.invalidate(path.getParent() ?: path)
  }
}
