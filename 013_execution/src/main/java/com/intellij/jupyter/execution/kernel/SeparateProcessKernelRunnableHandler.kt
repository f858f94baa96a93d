package com.intellij.jupyter.execution.kernel

import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.session.KernelStartupOptions
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.execution.listeners.KernelListener
import com.intellij.jupyter.execution.listeners.KernelProcessListener
import com.intellij.jupyter.execution.listeners.toProcessListener
import com.intellij.jupyter.execution.logging.NotebookLoggerFactory
import com.intellij.jupyter.execution.process.KernelZmqClientSession
import com.intellij.jupyter.execution.util.warnInTests
import org.jetbrains.kotlinx.jupyter.protocol.startup.KernelJupyterParams

/**
 * Handles kernel that runs in its own process.
 */
class SeparateProcessKernelRunnableHandler(
    startupOptions: KernelStartupOptions,
    process: Process,
    commandLine: String,
    private val jupyterParams: KernelJupyterParams,
) : AbstractKernelRunnableHandler<KernelProcessListener>(KernelProcessListener::class, startupOptions),
    KernelProcessAttachable {

    /**
     * Wraps the raw OS process so the console and destroy calls go through the platform process
     * handler.
     */
    val process: KillableProcessHandler = KernelOsProcessHandler(
        process,
        commandLine,
        this
    )

    init {
        LOG.warnInTests { "Created notebook kernel $kernelId" }
    }

    override fun dispose() {
        // The Throwable records the call stack of whoever requested the stop.
        LOG.debug("Stopping kernel process", Throwable())
        // Destroying the process can block, so it is moved off the caller's thread; dispose
        // returns before the process has actually stopped.
        launchBackground {
            process.destroyProcess()
        }
    }

    override fun convertBaseListener(listener: KernelListener): KernelProcessListener = listener.toProcessListener()

    override fun createSession(sessionId: JupyterNotebookSessionId, onMessage: (JupyterMessage) -> Unit): JupyterKernelConnection {
        // DONT_ACCEPT_SHUTDOWN is passed to the session; connection details come from the kernel's
        // own startup params.
        return KernelZmqClientSession(sessionId, jupyterParams, onMessage, DONT_ACCEPT_SHUTDOWN)
    }

    /**
     * Lets a console show this kernel process's output.
     */
    override fun attachToProcess(console: ConsoleView) = console.attachToProcess(process)

    companion object {
        private val LOG = NotebookLoggerFactory.getInstance(Companion::class)
    }
}
