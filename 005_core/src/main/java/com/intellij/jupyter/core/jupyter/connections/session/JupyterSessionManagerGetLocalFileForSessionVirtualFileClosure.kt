/*
 * Looks up the virtual file for a captured notebook path as a suspendable function taking a
 * CoroutineScope, which it ignores; findFile may refresh the file system before searching.
 */
package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.InvalidPathException
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

internal class JupyterSessionManagerGetLocalFileForSessionVirtualFileClosure(
  private val notePath: Path,
) : suspend (CoroutineScope) -> VirtualFile? {
  override suspend fun invoke(scope: CoroutineScope): VirtualFile? {
    return try {
      VfsUtil.findFile(notePath, true)
    }
    catch (e: InvalidPathException) {
      // A malformed path gives null rather than an exception to the caller.
      null
    }
  }
}
