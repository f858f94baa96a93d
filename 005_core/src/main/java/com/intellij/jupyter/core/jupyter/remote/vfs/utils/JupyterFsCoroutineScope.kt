/*
 * Application-level coroutine scope for remote file system work that lives until the service is
 * disposed, when dispose cancels its job and every coroutine launched in it.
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
internal class JupyterFsCoroutineScope : CoroutineScope, Disposable {
  @Volatile
  override var coroutineContext: CoroutineContext = makeContext()
    private set

  override fun dispose() {
    cancel(CancellationException("dispose"))
  }

  private fun makeContext(): CoroutineContext {
    // A SupervisorJob keeps one failing child from cancelling its siblings.
    return SupervisorJob() + CoroutineName(JupyterRemoteFileSystem::class.java.simpleName)
  }
}
