/*
 * Implements a notebook session that is also a JupyterKernelToFrontEndApi. It builds a
 * JupyterKernelClientImpl with itself as the last argument, and messages passed to
 * sendMessageToSink are held in a buffer built from the supplied producer. Outgoing messages go
 * straight to the kernel client or are queued on a single-task executor, so pooled sends run one
 * after another in submission order. The executor is shut down when execution reports a terminated
 * kernel or when the session is deleted, and later pooled sends are then skipped.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerEx
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.jupyter.core.jupyter.messages.JupyterMessageBuffer
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException

class JupyterNotebookSessionImpl(
  override final val project: Project,
   override final val virtualFile: BackedNotebookVirtualFile?,
   override final val jupyterServer: JupyterServer,
   override final val kernelSpec: JupyterKernelSpec,
  private val kernelId: String,
   override final val sessionId: JupyterNotebookSessionId,
   override final val pathFromRoot: String,
  frontEndProducer: () -> JupyterKernelToFrontEndApi,
) : JupyterNotebookSession, JupyterKernelToFrontEndApi {

  /**
   * Bounded to one concurrent task. Once it is shut down, sendMessageOnPooledThread becomes a
   * no-op.
   */
  val executor: ExecutorService = AppExecutorUtil.createBoundedApplicationPoolExecutor("Jupyter", 1)

  /**
   * Buffers front-end-bound messages around frontEndProducer; purgeFrontEndMessageBuffer asks it
   * to drop them only when it can.
   */
  private val frontEndMessageBuffer = JupyterMessageBuffer<JupyterMessage>(frontEndProducer)

  override final val kernelName: String = kernelSpec.name

  /**
   * The client receives this session itself, which is also the JupyterKernelToFrontEndApi whose
   * sendMessageToSink fills the buffer.
   */
  override final val kernelClient: JupyterKernelClient =
    JupyterKernelClientImpl(project, kernelSpec, jupyterServer, kernelId, sessionId, this)

  @Throws(JupyterKernelTerminatedException::class)
  override fun execute(code: String, onMessageCreated: (JupyterMessageId) -> Unit,
                       callbacks: List<JupyterExecutionCallback>, silent: Boolean) {
    try {
      kernelClient.execute(code, sessionId, onMessageCreated, callbacks, silent = silent)
    }
    catch (err: JupyterKernelTerminatedException) {
      // Stops pooled sends to a dead kernel before rethrowing. An IllegalStateException from
      // shutdown is swallowed so it cannot replace the original error.
      try {
        executor.shutdown()
      }
      catch (e: IllegalStateException) {
      }

      throw err
    }
  }

  override fun sendMessage(message: JupyterMessage, callback: JupyterExecutionCallback?) {
    kernelClient.sendMessage(message, callback)
  }

  override fun purgeFrontEndMessageBuffer() {
    frontEndMessageBuffer.purgeIfPossible()
  }

  /**
   * Front-end-bound messages go through the buffer rather than directly to the producer's API.
   */
  override fun sendMessageToSink(message: JupyterMessage) {
    frontEndMessageBuffer.sendMessageToSink(message)
  }

  override fun sendMessageOnPooledThread(message: JupyterMessage, callback: JupyterExecutionCallback?) {
    // The check skips submission after shutdown. If shutdown happens between the check and
    // execute, the RejectedExecutionException is only logged, so the message is dropped without
    // the caller knowing.
    if (!executor.isShutdown) {
      try {
        // Runs on the executor thread, so any exception thrown by sendMessage there never reaches
        // this caller.
        executor.execute { this.sendMessage(message, callback) }
      } catch (ex: RejectedExecutionException) {
        Logger.getInstance(JupyterNotebookSession::class.java).warn(ex)
      }
    }
  }

  override suspend fun deleteSession() {
    // Runs first. If it throws, neither the executor shutdown nor the session refresh below is
    // reached.
    kernelClient.deleteSession()
    // The finally block refreshes sessions even if shutdown throws. This happens only for a
    // JupyterServerEx with a non-null session manager; other servers are left untouched.
    try {
      executor.shutdown()
    }
    catch (_: IllegalStateException) {
    }
    finally {
      (this.jupyterServer as? JupyterServerEx)?.sessionManager?.updateSessions()
    }
  }

  /**
   * Example: session id abc with kernel python3 gives "Session abc, kernel: python3".
   */
  override fun toString(): String {
    return "Session ${sessionId.id}, kernel: $kernelName"
  }
}
