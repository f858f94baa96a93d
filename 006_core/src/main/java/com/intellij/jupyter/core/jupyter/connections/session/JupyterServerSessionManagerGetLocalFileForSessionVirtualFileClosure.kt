package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.InvalidPathException
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/**
 * Looks up a virtual file for `notePath`.
 * Returns `null` if the path is invalid or doesn't correspond to any known file
 */
internal class JupyterServerSessionManagerGetLocalFileForSessionVirtualFileClosure(
  private val notePath: Path,
) : suspend CoroutineScope.() -> VirtualFile? {
  override suspend fun invoke(scope: CoroutineScope): VirtualFile? {
    return try {
      // The true flag refreshes the file system first, so files created outside the IDE can still
      // be found.
      VfsUtil.findFile(notePath, true)
    }
    catch (e: InvalidPathException) {
      null
    }
  }
}
