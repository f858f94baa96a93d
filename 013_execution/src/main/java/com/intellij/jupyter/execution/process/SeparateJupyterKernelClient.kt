/*
 * Drives the life of one separately started kernel for one notebook session. start creates the
 * kernel through KernelRunnableFactory, registers a termination listener and records session data,
 * and it must finish before createWebSocketClientForKernel can open a connection. dispose sends a
 * shutdown request, disposes the connection and the kernel handler, and waits for the termination
 * that the listener reports through kernelTerminatedDeferred. The isDisposed flag is shared by all
 * three paths, so a start that finishes after dispose tears its kernel down again.
 */
package com.intellij.jupyter.execution.process

import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.kernel.client.JupyterKernelClient
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.core.IdGenerator
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterKernelId
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterShutdownRequestMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.connections.session.KernelStartupOptions
import com.intellij.jupyter.core.jupyter.connections.session.SessionStartupOptions
import com.intellij.jupyter.core.jupyter.connections.session.SessionStartupOptionsImpl
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.execution.kernel.JupyterKernelConnection
import com.intellij.jupyter.execution.kernel.KernelRunnableFactory
import com.intellij.jupyter.execution.kernel.KernelRunnableHandler
import com.intellij.jupyter.execution.listeners.KernelListener
import com.intellij.jupyter.execution.listeners.events.NotebookKernelEvent
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.NioPathUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

abstract class SeparateJupyterKernelClient : JupyterKernelClient {
    /**
     * Set first thing in dispose; start, startKernelInternal and KernelTerminationHandler all
     * check it.
     */
    private val isDisposed = AtomicBoolean(false)

    private var clientSocket: JupyterKernelConnection? = null
    protected var kernelsProcessHandler: KernelRunnableHandler? = null
    private var sessionsData: JupyterSessionData? = null

    /**
     * Completed only by KernelTerminationHandler for the tracked handler and never reset; once
     * complete, both waits in dispose return at once.
     */
    internal val kernelTerminatedDeferred: CompletableDeferred<Unit> = CompletableDeferred<Unit>()

    abstract val kernelSpec: JupyterKernelSpec

    override fun dispose() {
        isDisposed.set(true)

        // Does nothing when no connection was opened.
        sendShutdown()
        // The kernel gets a while to end by itself on that request before its connection and process are disposed.
        if (clientSocket != null) runBlocking { withTimeoutOrNull(5.seconds) { kernelTerminatedDeferred.await() } }

        thisLogger().debug("Dispose socket client for kernel ${sessionsData?.sessionId}")
        clientSocket?.let { Disposer.dispose(it) }

        thisLogger().debug("Dispose process for kernel ${sessionsData?.sessionId}")
        kernelsProcessHandler?.let { Disposer.dispose(it) }

        // Unlike the 5-second wait above, withTimeout throws TimeoutCancellationException out of
        // dispose if termination is not reported within 20 seconds.
        if (kernelsProcessHandler != null) {
            thisLogger().debug("Start wait for kernel process termination ${sessionsData?.sessionId}")
            // Wait until kernel process is terminated, but not longer than the timeout.
            runBlocking {
                withTimeout(20.seconds) {
                    kernelTerminatedDeferred.await()
                }
                thisLogger().debug("Kernel termination received ${sessionsData?.sessionId}")
            }
        }
    }

    /**
     * Throws if already disposed. The kernel id and the session id both come from the shared
     * idGenerator, and the notebook path is stored in canonical form.
     */
    suspend fun start(startupOptions: SessionStartupOptions): JupyterSessionData {
        if (isDisposed.get()) {
            throw RuntimeException("Manager is disposed")
        }

        // The cast throws ClassCastException for any SessionStartupOptions other than
        // SessionStartupOptionsImpl.
        val kernelStartupOptions = KernelStartupOptions(
            startupOptions as SessionStartupOptionsImpl,
            kernelId = JupyterKernelId(idGenerator.generate()),
        )

        kernelsProcessHandler = startKernelInternal(kernelStartupOptions)

        val sessionData = JupyterSessionData(
            sessionId = JupyterNotebookSessionId(idGenerator.generate()),
            kernelId = kernelStartupOptions.kernelId,
            path = NioPathUtil.toCanonicalPath(startupOptions.notebookPath),
        )
        // Set only after the kernel handler exists, so a non-null sessionsData means
        // createWebSocketClientForKernel can proceed.
        sessionsData = sessionData
        return sessionData
    }

    /**
     * The disposed check follows the suspending start because dispose may run meanwhile; the new
     * handler is then disposed and never stored. Until the field is assigned, the listener ignores
     * this handler's termination because of its identity check.
     */
    private suspend fun startKernelInternal(kernelStartupOptions: KernelStartupOptions): KernelRunnableHandler {
        val kernelProcessHandler: KernelRunnableHandler = KernelRunnableFactory.startKernelProcess(kernelStartupOptions)
        kernelProcessHandler.addBaseKernelListener(KernelTerminationHandler())

        if (isDisposed.get()) {
            Disposer.dispose(kernelProcessHandler)
            throw RuntimeException("Manager is disposed")
        }
        kernelsProcessHandler = kernelProcessHandler
        return kernelProcessHandler
    }

    override fun createWebSocketClientForKernel(onMessage: (JupyterMessage) -> Unit, onClose: (Int, String, Boolean) -> Unit): JupyterKernelCommunicationClient? {
        // Fails with IllegalStateException before start has completed.
        val sessionData = checkNotNull(sessionsData) { "Session data is not set" }
        val connectionId = sessionData.sessionId
        val kernel = kernelsProcessHandler ?: throw RuntimeException("Kernel is not started yet")

        // A null session returns null and leaves clientSocket unchanged; otherwise clientSocket is
        // replaced, so dispose shuts down and disposes only the latest connection.
        val kernelConnection = kernel.createSession(connectionId, onMessage) ?: return null
        clientSocket = kernelConnection

        return kernelConnection
    }

    private fun sendShutdown() {
        val clientSocket = clientSocket ?: return
        val shutdownMessage = JupyterShutdownRequestMessageBuilder(clientSocket.sessionId).build()

        try {
            // InterruptedException is swallowed silently; every other Throwable is logged as an
            // error, so dispose carries on.
            clientSocket.send(shutdownMessage)
        }
        catch (_: InterruptedException) {
            // Ignore exceptions at this stage.
        }
        catch (e: Throwable) {
            // Catch everything.
            thisLogger().error("Cannot submit shutdown message", e)
        }
    }

    /**
     * Handles kernel process termination event.
     */
    inner class KernelTerminationHandler : KernelListener {
        /**
         * Events from any handler other than the current one are ignored. The deferred is
         * completed before the disposed check so that dispose's waits end. Only a termination that
         * dispose did not cause reaches the execution manager, and nothing is launched when its
         * coroutineScope is null.
         */
        override fun kernelTerminated(event: NotebookKernelEvent) {
            if (event.kernelsProcessHandler != kernelsProcessHandler) return

            kernelTerminatedDeferred.complete(Unit)

            if (isDisposed.get()) return

            val vFile = event.kernelsProcessHandler.notebookVirtualFile
            val project = event.kernelsProcessHandler.project

            val executionManager: JupyterExecutionManager = JupyterExecutionManager.getInstance(project, vFile)
            executionManager.coroutineScope?.launch {
                executionManager.handleKernelTermination()
            }
        }
    }

    companion object {
        /**
         * One generator for every instance of every subclass supplies both kernel and session ids.
         */
        protected val idGenerator = IdGenerator()
    }
}
