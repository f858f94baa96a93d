/*
 * Wraps one notebook's kernel session. The constructor builds a kernel client that receives this
 * object as its front-end callback, and calls on the session are forwarded to that client.
 * Messages coming back from the kernel pass through a buffer around the front end returned by the
 * producer. A one-task pool executor handles background sends; it is shut down when the session is
 * deleted or when execution finds the kernel terminated, and after that background sends are
 * dropped.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.jupyter.core.jupyter.messages.JupyterMessageBuffer
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException

class JupyterNotebookSessionImpl private constructor(override val project: Project,
                                                     override val virtualFile: BackedNotebookVirtualFile?,
                                                     override val jupyterServer: JupyterServer,
                                                     override val kernelName: String,
                                                     private val kernelId: String,
                                                     override val sessionId: String,
                                                     override val pathFromRoot: String,
                                                     frontEndProducer: () -> JupyterKernelToFrontEndApi) : JupyterNotebookSession, JupyterKernelToFrontEndApi {
  /**
   * Bounded to one concurrent task, so background sends run one at a time rather than in parallel.
   */
  val executor: ExecutorService = AppExecutorUtil.createBoundedApplicationPoolExecutor("Jupyter", 1)
  private val frontEndMessageBuffer: JupyterMessageBuffer<JupyterMessage> = JupyterMessageBuffer(frontEndProducer)

  /**
   * Fetched from the server's client during construction; property initializers run in the order
   * they appear, so this is set before the init block passes it to the kernel client.
   */
  override val kernelSpec: JupyterKernelSpec = jupyterServer.client.getKernelSpec(kernelName)

  override val kernelClient: JupyterKernelClientImpl


  @Throws(JupyterKernelTerminatedException::class)
  override fun execute(code: String,
                       onMessageCreated: (JupyterMessageId) -> Unit,
                       callbacks: List<JupyterExecutionCallback>,
                       silent: Boolean) {
    // On a terminated kernel the executor is shut down so later sendMessageOnPooledThread calls
    // skip their work, and the same exception is then rethrown to the caller.
    return try {
      kernelClient.execute(code, sessionId, onMessageCreated, callbacks, silent)
    }
    catch (err: JupyterKernelTerminatedException) {
      try {
        executor.shutdown()
      }
      catch (e: IllegalStateException) {
        // failure to shut down the executor is ignored
      }
      throw err
    }
  }

  @Deprecated("Should be encapsulated")
  override fun sendMessage(message: JupyterMessage, callback: JupyterExecutionCallback?) {
    kernelClient.sendMessage(message, callback)
  }

  override fun deleteSession() {
    kernelClient.deleteSession()
    try {
      executor.shutdown()
    }
    catch (e: IllegalStateException) {
      // failure to shut down the executor is ignored
    }
  }

  override fun purgeFrontEndMessageBuffer() {
    frontEndMessageBuffer.purgeIfPossible()
  }

  override fun sendMessageToSink(message: JupyterMessage) {
    frontEndMessageBuffer.sendMessageToSink(message)
  }

  override fun sendMessageOnPooledThread(message: JupyterMessage, callback: JupyterExecutionCallback?) {
    // After shutdown, tasks already queued still finish but new ones are rejected. This check
    // skips the usual case, and the catch covers a shutdown that lands between the check and
    // execute, which is logged as a warning instead of being thrown.
    if (!executor.isShutdown) {
      try {
        executor.execute { sendMessage(message, callback) }
      }
      catch (ex: RejectedExecutionException) {
        logger<JupyterNotebookSession>().warn(ex)
      }
    }
  }

  override fun toString(): String {
    return "Session $sessionId, kernel: $kernelName"
  }

  init {
    // Assigned here rather than inline because the client's constructor needs both kernelSpec and
    // this session as its front end.
    kernelClient = JupyterKernelClientImpl(project, kernelSpec, jupyterServer, kernelId, sessionId, this)
  }
}
