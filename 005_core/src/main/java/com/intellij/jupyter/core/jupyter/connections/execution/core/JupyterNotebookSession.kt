/*
 * Binds one notebook file to one kernel session on a Jupyter server and routes traffic both ways:
 * requests go out through `kernelClient`, and kernel output for the front end passes through
 * `frontEndMessageBuffer`, which is built from `frontEndProducer`. A single-slot executor runs
 * queued sends one at a time. Once that executor is shut down, either by a terminated kernel in
 * `execute` or by `deleteSession`, later pooled sends are dropped.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.MessageTracker
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerEx
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.jupyter.core.jupyter.messages.JupyterMessageBuffer
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException

class JupyterNotebookSession internal constructor(
  val project: Project,
  override val virtualFile: BackedNotebookVirtualFile,
  val jupyterServer: JupyterServer,
  val kernelSpec: JupyterKernelSpec,
  kernelId: String,
  val sessionId: String,
  val pathFromRoot: String,
  frontEndProducer: () -> JupyterKernelToFrontEndApi
) : Disposable, JupyterKernelToFrontEndApi {

  /**
   * Registered as a child disposable, so the tracker is disposed together with this session, for
   * example when `deleteSession` ends.
   */
  val messageTracker: MessageTracker = MessageTracker(this).also { Disposer.register(this, it) }
  /**
   * At most one task runs at a time, so messages queued through `sendMessageOnPooledThread` are
   * sent in submission order.
   */
  val executor: ExecutorService = AppExecutorUtil.createBoundedApplicationPoolExecutor("Jupyter", 1)

  private val frontEndMessageBuffer = JupyterMessageBuffer<JupyterMessage>(frontEndProducer)

  val kernelName: String = kernelSpec.name

  val kernelClient = JupyterKernelClient(
    project,
    kernelSpec,
    jupyterServer,
    kernelId,
    sessionId,
    this,
    virtualFile.file,
    null
  )

  override fun dispose() {}

  @Throws(JupyterKernelTerminatedException::class)
  fun execute(code: String, onMessageCreated: (id: JupyterMessageId) -> Unit, callbacks: List<JupyterExecutionCallback>, silent: Boolean) {
    return try {
      kernelClient.execute(code, sessionId, onMessageCreated, callbacks, silent)
    } catch (err: JupyterKernelTerminatedException) {
      try {
        executor.shutdown()
      }
      catch (e: IllegalStateException) {
      }
      throw err
    }
  }

  fun sendMessage(message: JupyterMessage, callback: JupyterExecutionCallback?) {
    return kernelClient.sendMessage(message, callback)
  }

  /**
   * Deletes the session on the server, stops the executor, refreshes the server's session list
   * when it is a `JupyterServerEx`, and only then disposes this session and its tracker.
   */
  suspend fun deleteSession() {
    kernelClient.deleteSession()
    try {
      executor.shutdown()
    }
    catch (e: IllegalStateException) {
    }
    (jupyterServer as? JupyterServerEx)?.sessionManager?.updateSessions()
    Disposer.dispose(this)
  }

  fun purgeFrontEndMessageBuffer() {
    frontEndMessageBuffer.purgeIfPossible()
  }

  override fun sendMessageToSink(message: JupyterMessage) {
    frontEndMessageBuffer.sendMessageToSink(message)
  }

  fun sendMessageOnPooledThread(message: JupyterMessage, callback: JupyterExecutionCallback?) {
    // The shutdown check skips work early, but the executor can still shut down before `execute`
    // runs, so a rejection is logged rather than propagated.
    if (!executor.isShutdown) {
      try {
        executor.execute {
          sendMessage(message, callback)
        }
      }
      catch (ex: RejectedExecutionException) {
        logger<JupyterNotebookSession>().warn(ex)
      }
    }
  }

  override fun toString(): String {
    return "Session $sessionId, kernel: $kernelName"
  }
}
