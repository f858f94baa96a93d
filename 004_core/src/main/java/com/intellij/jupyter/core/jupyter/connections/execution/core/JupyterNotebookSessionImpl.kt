/*
 * Keeps one notebook's live connection to a kernel on a Jupyter server and stands between the
 * kernel client and the front end. The session builds a JupyterKernelClientImpl and passes itself
 * to it as the front-end side, so front-end messages pass through this object into a
 * JupyterMessageBuffer. Code execution calls the kernel client directly, while
 * sendMessageOnPooledThread queues messages on a single-thread executor. Once the kernel is
 * reported terminated or the session is deleted, that executor is shut down and later queued sends
 * are dropped.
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
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException

class JupyterNotebookSessionImpl private constructor(
    override val project: Project,
    override val virtualFile: BackedNotebookVirtualFile,
    override val jupyterServer: JupyterServer,
    override val kernelSpec: JupyterKernelSpec,
    private val kernelId: String,
    override val sessionId: String,
    override val pathFromRoot: String,
    frontEndProducer: () -> JupyterKernelToFrontEndApi
) : JupyterNotebookSession, JupyterKernelToFrontEndApi {

    override val messageTracker = MessageTracker(project)
    /**
     * With a limit of one thread, queued sends run one at a time in the order they were submitted.
     */
    val executor: ExecutorService = AppExecutorUtil.createBoundedApplicationPoolExecutor("Jupyter", 1)
    /**
     * The buffer is built from the producer, so the front end is reached only through it.
     */
    private val frontEndMessageBuffer = JupyterMessageBuffer(frontEndProducer)
    override val kernelClient: JupyterKernelClient
    override val kernelName = kernelSpec.name

    init {
        // The client receives this session as its front-end API, so it is wired up during
        // construction, before the object is published.
        kernelClient = JupyterKernelClientImpl(
            project, kernelSpec, jupyterServer, kernelId, sessionId, this, virtualFile.file
        )
    }

    override fun execute(code: String, onMessageCreated: (JupyterMessageId) -> Unit, callbacks: List<JupyterExecutionCallback>, silent: Boolean) {
        // Execution requests go directly to the kernel client, not through the executor

        return try {
            kernelClient.execute(code, sessionId, onMessageCreated, callbacks, silent)
        } catch (err: JupyterKernelTerminatedException) {

            // The kernel is gone, so no more tasks are accepted by the executor.
            // Code still running in the executor will continue.
            try {
                executor.shutdown()
            } catch (_: IllegalStateException) {
            }
            // The caller still sees the termination after the executor has stopped taking work.
            throw err
        }
    }

    override fun sendMessage(message: JupyterMessage, callback: JupyterExecutionCallback?) {
        kernelClient.sendMessage(message, callback)
    }

    override suspend fun deleteSession() {
        kernelClient.deleteSession()
        // The kernel-side session is deleted first; if that call throws, the executor, session
        // list and tracker are left as they were.
        try {
            executor.shutdown()
        } catch (_: IllegalStateException) {
        } finally {
            (jupyterServer as? JupyterServerEx)?.sessionManager?.updateSessions()
            // Disposal sits in finally so the tracker is released even when shutdown fails with
            // something other than IllegalStateException.
            Disposer.dispose(messageTracker)
        }
    }

    override fun purgeFrontEndMessageBuffer() {
        frontEndMessageBuffer.purgeIfPossible()
    }

    override fun sendMessageToSink(message: JupyterMessage) {
        frontEndMessageBuffer.sendMessageToSink(message)
    }

    override fun sendMessageOnPooledThread(message: JupyterMessage, callback: JupyterExecutionCallback?) {
        // Shutdown can still happen between this check and execute, so a rejection is logged
        // instead of being thrown to the caller.
        if (!executor.isShutdown) {
            try {
                executor.execute { sendMessage(message, callback) }
            } catch (ex: RejectedExecutionException) {
                logger<JupyterNotebookSession>().warn(ex)
            }
        }
    }

    override fun toString(): String {
        return "Session ${sessionId}, kernel: ${kernelName}"
    }
}
