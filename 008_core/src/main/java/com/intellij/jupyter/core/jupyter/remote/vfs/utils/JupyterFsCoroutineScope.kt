/*
 * Holds a coroutine scope for the remote file system, built on a SupervisorJob so one failing
 * child coroutine does not cancel the others. Disposing the service cancels that job and every
 * coroutine started in the scope.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs.utils

import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

@Service
internal class JupyterFsCoroutineScope: CoroutineScope, Disposable {
  @Volatile
  override var coroutineContext: CoroutineContext = makeContext()
    private set

  override fun dispose() {
    cancel(CancellationException("dispose"))
  }

  private fun makeContext() = SupervisorJob() + CoroutineName(JupyterRemoteFileSystem::class.java.simpleName)
}
