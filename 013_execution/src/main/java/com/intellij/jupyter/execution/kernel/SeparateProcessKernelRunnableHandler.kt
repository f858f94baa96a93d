/*
 * Wraps a kernel that runs as its own OS process and relays that process's lifecycle to the kernel
 * listeners. The IntelliJ process handler built from the raw process reports its start and coming
 * termination to those listeners. createSession opens ZMQ client sessions that pass every message
 * through, and the first kernel_info_reply from any of them raises a single extra listener event.
 * dispose hands destruction of the process to a background task.
 */
package com.intellij.jupyter.execution.kernel

import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.ui.ConsoleView
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.connections.session.KernelStartupOptions
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.execution.listeners.KernelListener
import com.intellij.jupyter.execution.listeners.KernelProcessListener
import com.intellij.jupyter.execution.listeners.events.KernelInfoReplyReceivedEvent
import com.intellij.jupyter.execution.listeners.events.KernelNotificationStartedEvent
import com.intellij.jupyter.execution.listeners.events.KernelProcessEvent
import com.intellij.jupyter.execution.listeners.toProcessListener
import com.intellij.jupyter.execution.logging.NotebookLoggerFactory
import com.intellij.jupyter.execution.process.KernelZmqClientSession
import com.intellij.jupyter.execution.util.warnInTests
import java.util.concurrent.atomic.AtomicBoolean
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
     * Wraps the raw process and command line; the listener added in init, attachToProcess and
     * dispose all go through this handler rather than the raw Process.
     */
    val process: KillableProcessHandler = KernelOsProcessHandler(
        process,
        commandLine,
        this
    )

    /**
     * Shared by every session from createSession and never reset, so the kernel-info event fires
     * once per handler even if several sessions receive a reply.
     */
    private val kernelInfoReplied = AtomicBoolean(false)

    init {
        LOG.warnInTests { "Created notebook kernel $kernelId" }
        // The listeners hear the process start before its output is reported, and its stop before it is destroyed.
        this.process.addProcessListener(object : ProcessListener {
            override fun startNotified(event: ProcessEvent) {
                kernelListeners.beforeNotificationStarted(KernelNotificationStartedEvent(this@SeparateProcessKernelRunnableHandler))
            }

            // Listeners are told about termination whether or not the process will be destroyed;
            // willBeDestroyed is ignored.
            override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {
                kernelListeners.kernelWillTerminate(KernelProcessEvent(this@SeparateProcessKernelRunnableHandler))
            }
        })
    }

    /**
     * The Throwable only records the caller's stack in the debug log; launchBackground lets
     * dispose return without waiting for the process to end.
     */
    override fun dispose() {
        LOG.debug("Stopping kernel process", Throwable())
        launchBackground {
            process.destroyProcess()
        }
    }

    /**
     * Adapts plain KernelListener instances to the process-listener type this handler's listener
     * list holds.
     */
    override fun convertBaseListener(listener: KernelListener): KernelProcessListener = listener.toProcessListener()

    /**
     * Each call builds a new session from the same jupyterParams, wrapping onMessage so the
     * kernel-info check runs first.
     */
    override fun createSession(sessionId: JupyterNotebookSessionId, onMessage: (JupyterMessage) -> Unit): JupyterKernelConnection {
        return KernelZmqClientSession(sessionId, jupyterParams, { message ->
            // The first kernel_info_reply tells the listeners that the kernel is up.
            if (message.header.json.get("msg_type")?.asText() == JupyterMessageType.KERNEL_INFO_REPLY.value &&
                kernelInfoReplied.compareAndSet(false, true)) {
                kernelListeners.kernelInfoReplyReceived(KernelInfoReplyReceivedEvent(this, message))
            }
            // Every message is still forwarded, including the reply that triggered the event,
            // after the listeners have been told.
            onMessage(message)
        }, DONT_ACCEPT_SHUTDOWN)
    }

    /**
     * The console is attached to the IntelliJ process handler, not the raw Process, so it sees
     * that handler's output and events.
     */
    override fun attachToProcess(console: ConsoleView) = console.attachToProcess(process)

    companion object {
        private val LOG = NotebookLoggerFactory.getInstance(Companion::class)
    }
}
