/*
 * Holds one notebook's live connection to a Jupyter kernel. It builds a JupyterSessionClient from
 * the kernel client and spec, and routes kernel-to-frontend messages through a buffer fed by the
 * given producer. Outgoing messages go either straight to the session client or through a
 * single-thread executor. Disposal runs as a suspending teardown under a 30-second limit:
 * disposingDeferred marks the session disposed when teardown starts and completes when it ends,
 * whether teardown succeeded or not. internalDeleteSession stops the executor and disposes the
 * kernel client before the session client.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.kernel.client.JupyterKernelClient
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.action.JupyterKernelInterruptHandler
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.jupyter.core.jupyter.messages.JupyterMessageBuffer
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.utils.JupyterSuspendDisposer
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.concurrency.AppExecutorUtil
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import kotlin.time.Duration.Companion.seconds

class JupyterNotebookSession(
    val project: Project,
    override val virtualFile: BackedNotebookVirtualFile,
    val kernelClient: JupyterKernelClient,
    val connectionParameters: JupyterConnectionParameters,
    val kernelSpec: JupyterKernelSpec,
    kernelId: String,
    val sessionId: JupyterNotebookSessionId,
    val pathFromRoot: String,
    frontEndProducer: () -> JupyterKernelToFrontEndApi?
) : Disposable.Default, JupyterKernelToFrontEndApi {

    /**
     * Null until disposeAsync begins, so isDisposed turns true at the very start of teardown, not
     * at its end; callers can await it to learn when teardown has finished.
     */
    var disposingDeferred: CompletableDeferred<Unit>? = null
        private set

    val isDisposed get() = disposingDeferred != null

    /**
     * The !! throws if the runtime service is unavailable, so construction fails rather than
     * leaving a session without a scope.
     */
    val scope: CoroutineScope = JupyterRuntimeService.getInstance(project)!!.coroutineScope.childScope("Jupyter notebook session $sessionId")
    /**
     * Capped at one thread, so messages queued through sendMessageOnPooledThread are sent one at a
     * time in submission order.
     */
    val executor: ExecutorService = AppExecutorUtil.createBoundedApplicationPoolExecutor("Jupyter", 1)

    private val frontEndMessageBuffer = JupyterMessageBuffer<JupyterMessage>(frontEndProducer)

    val kernelName: String
    val internalClient: JupyterSessionClient
    val sessionData: JupyterSessionData

    /**
     * The session client is given this session, so it is built against the same file, session id
     * and kernel as the session itself.
     */
    init {
        kernelName = kernelSpec.name
        internalClient = JupyterSessionClient(project, kernelSpec, kernelClient, connectionParameters, this,
                                              virtualFile.file, sessionId)

        sessionData = JupyterSessionData(
            sessionId, JupyterKernelId(kernelId), pathFromRoot
        )
    }

    override fun dispose() {
        thisLogger().debug("The session $sessionId starts to be disposed", Throwable("Stack trace for debugging"))
        JupyterSuspendDisposer.disposeSuspend(project, JupyterBundle.message("progress.title.disposing.jupyter.session", virtualFile.file.name)) {
            disposeAsync()
        }
    }

    private suspend fun disposeAsync() {
        // Set before any listener or teardown step runs, so a second dispose, or any isDisposed
        // check during teardown, already sees the session as going away.
        disposingDeferred = CompletableDeferred()
        try {
            JupyterExecutionListener.sessionWillTerminate(virtualFile)
            supervisorScope {
                // supervisorScope keeps a failing child of the teardown from cancelling its
                // siblings; if the block runs past 30 seconds, withTimeout throws
                // TimeoutCancellationException.
                withTimeout(30.seconds, JupyterNotebookSessionDisposeAsyncClosure2x1(this@JupyterNotebookSession))
            }
            thisLogger().info("The session $sessionId is deleted")
        }
        catch (t: TimeoutCancellationException) {
            // This catch comes before the general Throwable catch, so an overrun is logged as a
            // cancellation rather than as a generic deletion error.
            thisLogger().error("The session $sessionId is cancelled", t)
        }
        catch (t: Throwable) {
            thisLogger().error("Error while deleting session $sessionId", t)
        }
        finally {
            // Runs on success, timeout or error alike, so anything awaiting disposingDeferred is
            // never left suspended; it completes before sessionDeleted listeners are told.
            disposingDeferred?.complete(Unit)
            JupyterExecutionListener.sessionDeleted(this)
        }
    }

    /** Use [JupyterFileExecutionQueue.submitTask] for submitting kernel tasks */
    @Deprecated(message = "All tasks should be submitted via JupyterFileExecutionQueue.submitTask")
    @Throws(JupyterKernelTerminatedException::class)
    fun execute(code: String,
                onMessageCreated: (JupyterMessageId) -> Unit = JupyterNotebookSessionExecuteClosure,
                callbacks: List<JupyterExecutionCallback> = emptyList(),
                silent: Boolean) {
        // If the kernel is found terminated, the executor is shut down so later pooled sends are
        // skipped, and the same exception is rethrown to the caller.
        try {
            internalClient.execute(code,
                                   sessionId,
                                   callbacks,
                                   silent)
        }
        catch (err: JupyterKernelTerminatedException) {
            try {
                executor.shutdown()
            }
            catch (e: IllegalStateException) {
                // ignore
            }
            throw err
        }
    }

    fun sendMessage(message: JupyterMessage, callback: JupyterExecutionCallback?) {
        internalClient.sendMessage(message, callback)
    }

    fun registerCallback(callback: JupyterExecutionCallback) {
        internalClient.callbacksStorage.registryGlobalCallback(callback)
    }

    internal fun internalDeleteSession() {
        try {
            // shutdown lets already queued sends finish but refuses new ones.
            executor.shutdown()
        }
        catch (e: IllegalStateException) {
            thisLogger().debug("Cannot shutdown executor", e)
        }
        // The kernel client goes before the rest of the session client (which disposes its socket first, as registered last): a
        // kernel of its own is sent its shutdown request on that socket.
        Disposer.dispose(kernelClient)
        Disposer.dispose(internalClient)
        thisLogger().debug("Session manager is updated")
    }

    fun purgeFrontEndMessageBuffer() {
        frontEndMessageBuffer.purgeIfPossible()
    }

    /**
     * Kernel-to-frontend messages always go through the buffer rather than straight to a
     * producer's frontend.
     */
    override fun sendMessageToSink(message: JupyterMessage) {
        frontEndMessageBuffer.sendMessageToSink(message)
    }

    fun sendMessageOnPooledThread(message: JupyterMessage, callback: JupyterExecutionCallback?) {
        // A shutdown that races in after this check makes execute throw
        // RejectedExecutionException, which is logged as a warning instead of reaching the caller.
        if (!executor.isShutdown) {
            try {
                executor.execute {
                    // An interrupt during the send is swallowed inside the pooled task; other
                    // exceptions are not caught here.
                    try {
                        sendMessage(message, callback)
                    }
                    catch (e: InterruptedException) {
                        // ignore
                    }
                }
            } catch (ex: RejectedExecutionException) {
                logger<JupyterNotebookSession>().warn(ex)
            }
        }
    }

    override fun toString(): String {
        return "Session $sessionId, kernel: $kernelName"
    }

    suspend fun interrupt() {
        // Interruption is handed off to JupyterKernelInterruptHandler with this session.
        JupyterKernelInterruptHandler.interrupt(this)
    }
}
