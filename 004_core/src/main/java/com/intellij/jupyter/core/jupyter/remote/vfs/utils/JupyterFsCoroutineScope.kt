/*
 * Coroutine scope held by a service for remote file system work; its context is built once and
 * cancelled when the service is disposed.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs.utils

import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service

import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

@Service
class JupyterFsCoroutineScope : CoroutineScope, Disposable {
  @Volatile
  override var coroutineContext: CoroutineContext = makeContext()
    private set

  override fun dispose() {
    // Cancelling the job cancels every coroutine launched in this scope, and coroutines launched
    // afterwards start already cancelled.
    cancel(CancellationException("dispose"))
  }

  /**
   * A SupervisorJob keeps one failing child from cancelling its siblings or the scope.
   */
  private fun makeContext(): CoroutineContext =
    SupervisorJob() + CoroutineName(JupyterRemoteFileSystem::class.java.simpleName)
}
