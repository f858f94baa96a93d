package com.intellij.jupyter.core.jupyter.remote.vfs

import kotlinx.coroutines.CoroutineScope

/**
 * Forgets the previous authority of the file system, if there was one.
 */
internal class JupyterRemoteFileSystemImplConnectionListenerRemoteChangedClosure1x1(
  private val oldAuthority: String?,
  private val fileSystem: JupyterRemoteFileSystemImpl,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // With no previous authority there is nothing to forget, so a first connection does nothing
    // here.
    if (oldAuthority != null) {
      fileSystem.forgetAuthority(oldAuthority)
    }
  }
}
