/*
 * Binds one notebook file to one kernel session on a Jupyter server. The JupyterKernelClient does
 * the actual messaging and is disposed together with this session. A single-thread executor queues
 * sends off the caller's thread, and a buffer collects messages headed to the front end.
 * deleteSession ends the session on the server, stops the executor, refreshes the server's session
 * list and then disposes everything.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerEx
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.jupyter.core.jupyter.messages.JupyterMessageBuffer
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException

class JupyterNotebookSession(
  val project: Project,
  override val virtualFile: BackedNotebookVirtualFile,
  val jupyterServer: JupyterServer,
  val kernelSpec: JupyterKernelSpec,
  private val kernelId: String,
  val sessionId: String,
  val pathFromRoot: String,
  parentDisposable: Disposable,
  frontEndProducer: () -> JupyterKernelToFrontEndApi
) : Disposable.Default, JupyterKernelToFrontEndApi {
  /**
   * Init blocks and property initializers run in declaration order, so the session is registered
   * with its parent before the kernel client below exists.
   */
  init {
    Disposer.register(parentDisposable, this)
  }

  /**
   * With at most one thread, pooled sends run one at a time, in the order they were queued.
   */
  val executor: ExecutorService = AppExecutorUtil.createBoundedApplicationPoolExecutor("Jupyter", 1)

  /**
   * Filled through sendMessageToSink and emptied on request through purgeFrontEndMessageBuffer.
   */
  private val frontEndMessageBuffer: JupyterMessageBuffer<JupyterMessage> = JupyterMessageBuffer(frontEndProducer)

  val kernelName: String = kernelSpec.name
  /**
   * Registered as a child of this session, so disposing the session also disposes the client.
   */
  val kernelClient: JupyterKernelClient = JupyterKernelClient(
    project,
    kernelSpec,
    jupyterServer,
    kernelId,
    sessionId,
    this,
    virtualFile.file
  ).also { Disposer.register(this, it) }

  val sessionData = JupyterSessionData(sessionId, kernelId, pathFromRoot)

  /**
   * Read from the server on each access, not cached.
   */
  val connectionParameters: JupyterConnectionParameters
    get() = jupyterServer.connectionParameters

  /**
   * @throws JupyterKernelTerminatedException if called on a terminated kernel.
   */
  @Deprecated(message = "All tasks should be submitted via " + "JupyterFileExecutionQueue.submitTask")
  @Throws(JupyterKernelTerminatedException::class)
  fun execute(
    code: String,
    onMessageCreated: (JupyterMessageId) -> Unit = { },
    callbacks: List<JupyterExecutionCallback> = emptyList(),
    silent: Boolean,
  ) {
    try {
      kernelClient.execute(code, sessionId, callbacks, silent)
    }
    catch (err: JupyterKernelTerminatedException) {
      // The executor stops once the kernel is gone, so sendMessageOnPooledThread no longer queues
      // work; an IllegalStateException from shutdown is ignored and the original error is
      // rethrown.
      try {
        executor.shutdown()
      }
      catch (ignored: IllegalStateException) {
      }
      throw err
    }
  }

  fun sendMessage(message: JupyterMessage, callback: JupyterExecutionCallback?) {
    kernelClient.sendMessage(message, callback)
  }

  fun registerCallback(callback: JupyterExecutionCallback) {
    kernelClient.callbacksStorage.registryGlobalCallback(callback)
  }

  /**
   * If deleting on the server throws, the executor keeps running and the session is not disposed.
   */
  suspend fun deleteSession() {
    kernelClient.deleteSession()
    try {
      executor.shutdown()
    }
    catch (ignored: IllegalStateException) { }
    (jupyterServer as? JupyterServerEx)?.sessionManager?.updateSessions()
    // Disposal is last, so the kernel client stays alive through the steps above.
    Disposer.dispose(this)
  }

  fun purgeFrontEndMessageBuffer() {
    frontEndMessageBuffer.purgeIfPossible()
  }

  /**
   * Front-end messages go through the buffer instead of straight to the producer.
   */
  override fun sendMessageToSink(message: JupyterMessage) {
    frontEndMessageBuffer.sendMessageToSink(message)
  }

  fun sendMessageOnPooledThread(message: JupyterMessage, callback: JupyterExecutionCallback?) {
    // A shutdown between the check and execute makes execute throw RejectedExecutionException,
    // which is logged. An interrupted send is dropped silently.
    if (!executor.isShutdown) try {
      executor.execute {
        try {
          sendMessage(message, callback)
        }
        catch (ignored: InterruptedException) {
        }
      }
    }
    catch (ex: RejectedExecutionException) {
      Logger.getInstance(JupyterNotebookSession::class.java).warn(ex)
    }
  }

  override fun toString(): String = "Session $sessionId, kernel: $kernelName"

  /**
   * Suspends until the kernel client's interrupt returns.
   */
  suspend fun interrupt() {
    kernelClient.interrupt()
  }
}
