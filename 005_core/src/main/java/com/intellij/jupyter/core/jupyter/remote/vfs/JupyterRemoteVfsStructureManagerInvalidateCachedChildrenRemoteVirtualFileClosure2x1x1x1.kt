/*
 * Suspends until the given deferred remote file completes and returns its value, which may be
 * null.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class JupyterRemoteVfsStructureManagerInvalidateCachedChildrenRemoteVirtualFileClosure2x1x1x1(
  private val remoteFileDeferred: Deferred<JupyterRemoteVirtualFile?>,
) : suspend (CoroutineScope) -> JupyterRemoteVirtualFile? {
  override suspend fun invoke(scope: CoroutineScope): JupyterRemoteVirtualFile? {
    // Rethrows if the deferred failed or was cancelled.
    return remoteFileDeferred.await()
  }
}
