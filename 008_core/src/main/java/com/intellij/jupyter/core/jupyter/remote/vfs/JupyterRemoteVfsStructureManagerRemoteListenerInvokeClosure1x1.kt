/*
 * Handles a remote directory-change event by dropping the manager's cached children for that
 * directory.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs

import kotlinx.coroutines.CoroutineScope

internal class JupyterRemoteVfsStructureManagerRemoteListenerInvokeClosure1x1(
  private val manager: JupyterRemoteVfsStructureManager,
  private val event: JupyterVFileEvent,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The cast throws for any other event type.
    val path = (event as JupyterVFileEvent.DirectoryContentChanged).path
    manager.invalidateCachedChildren(path)
  }
}
