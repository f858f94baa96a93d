package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * Coroutine body that looks up the local virtual file for a notebook path,
 * returning null when the path is invalid or not found.
 */
internal class JupyterSessionManagerGetLocalFileForSessionVirtualFileClosure(
  private val notePath: Path
) : suspend (CoroutineScope) -> VirtualFile? {

  /**
   * A notebook path that cannot be resolved yields null instead of an exception, so callers must
   * handle a missing file.
   */
  override suspend fun invoke(scope: CoroutineScope): VirtualFile? =
    try {
      // The second argument asks for a refresh, so a file created on disk after the last VFS scan
      // can still be found.
      VfsUtil.findFile(notePath, true)
    }
    catch (e: InvalidPathException) {
      null
    }
}
