/*
 * Tracks the lifecycle of one Jupyter server process bound to a run configuration, publishing its
 * state through a StateFlow that begins at JupyterServerStopped. A ProcessHandler is attached at
 * most once through compare-and-exchange; attaching sets the state to JupyterServerStarting and
 * registers a JupyterExecutionProcessListener that pushes later states into the same flow.
 * connectionDeferred and state listeners are both fed from that flow. Stopping either detaches or
 * destroys the attached process, and with no handler attached the stop calls return an
 * already-completed job.
 */
package com.intellij.jupyter.core.jupyter.server

import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStartError
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerPackageInstalling
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.process.ProcessHandler
import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStateListener
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class JupyterExecution(
    val project: Project,
    val coroutineScope: CoroutineScope,
    val runConfSettings: RunnerAndConfigurationSettings,
) : JupyterServerExecution {
    private val mutableStateFlow: MutableStateFlow<JupyterServerState> = MutableStateFlow(JupyterServerStopped)
    private val initialized = AtomicBoolean(false)
    private val processHandler = AtomicReference<ProcessHandler?>(null)

    /**
     * Being lazy, the coroutine starts on first access. It completes with the parameters of the
     * first JupyterServerStarted state and fails as soon as Finished or StartError is seen first.
     * For example, Stopped, Starting, Started(p) yields p, while Starting, Finished throws.
     */
    override val connectionDeferred: Deferred<JupyterConnectionParameters> by lazy {
        coroutineScope.async(CoroutineName("$this connectionFuture")) {
            mutableStateFlow
                .mapNotNull {
                    when (it) {
                        JupyterServerStopped, JupyterServerStarting, JupyterServerPackageInstalling -> null
                        is JupyterServerStarted -> it.connectionParameters
                        JupyterServerFinished, is JupyterServerStartError -> throw IllegalStateException("Process has terminated")
                    }
                }
                .first()
        }
    }

    override fun toString(): String {
        return this::class.java.simpleName + "(" + runConfSettings + ")"
    }

    fun ensureProcessHandlerAttached(candidate: ProcessHandler) {
        // compareAndExchange returns the previous value, so null means this call won the
        // attachment. Any later call is ignored, which keeps the Starting transition and the
        // listener registration to a single time.
        if (this.processHandler.compareAndExchange(null, candidate) == null) {
            mutableStateFlow.value = JupyterServerStarting
            candidate.addProcessListener(JupyterExecutionProcessListener(mutableStateFlow, coroutineScope))
        }
    }

    override var state: JupyterServerState
        get() = mutableStateFlow.value
        set(value) {
            mutableStateFlow.value = value
        }

    override fun stopOrDetach(decision: ProcessCloseConfirmation): Job {
        // DISCONNECT only detaches the handler, leaving the process running, and answers with a
        // completed job; every other decision destroys the process.
        if (decision == ProcessCloseConfirmation.DISCONNECT) {
            processHandler.get()?.detachProcess()
            return CompletableDeferred(Unit)
        }
        return stopServer()
    }

    fun stopServer(): Job {
        // The handler is read once so the waiting closure observes the same instance that
        // destroyProcess acts on.
        val processHandler = processHandler.get() ?: return CompletableDeferred(Unit)
        destroyProcess()
        return coroutineScope.launch(Dispatchers.IO + CoroutineName("Waiting until server is stopped"),
                                     block = JupyterExecutionStopServerClosure(processHandler))
    }

    /**
     * Returns false when no handler is attached; otherwise it returns true after requesting
     * destruction.
     */
    fun destroyProcess(): Boolean {
        val processHandler = processHandler.get() ?: return false
        processHandler.destroyProcess()
        return true
    }

    override fun addStateListener(listener: JupyterServerStateListener) {
        coroutineScope.launch(CoroutineName("$this listener=$listener"), start = CoroutineStart.UNDISPATCHED) {
            // A StateFlow replays its current value to new collectors, so drop(1) restricts the
            // listener to later changes. UNDISPATCHED subscribes before this method returns, so
            // changes made right after the call are not missed.
            mutableStateFlow.drop(1).onEach(listener::stateChanged).collect()
        }
    }

    fun ensureInitialized(candidate: ProcessHandler?) {
        // Even if the server don't start at that point, subscribe to the state to deliver notifications
        if (initialized.getAndSet(true)) return

        coroutineScope.launch(
            CoroutineName("$this UI notifications and JupyterServerExecution.Listener") +
                    Dispatchers.Default
        ) {
            // No drop here, so the closure also receives the state current at subscription.
            mutableStateFlow.onEach(JupyterExecutionEnsureInitializedClosure1x1(this, this@JupyterExecution)).collect()
        }
        // With a null candidate, compareAndExchange(null, null) still returns null, so the state
        // becomes Starting while the handler field stays null. A later
        // ensureProcessHandlerAttached can therefore still attach one.
        if (this.processHandler.compareAndExchange(null, candidate) == null) {
            mutableStateFlow.value = JupyterServerStarting
            if (candidate == null) {
                coroutineScope.launch(
                    Dispatchers.EDT + CoroutineName("Execution=$coroutineScope, start managed server"),
                    block = JupyterExecutionEnsureInitializedClosure2(this@JupyterExecution)
                )
            } else {
                candidate.addProcessListener(JupyterExecutionProcessListener(mutableStateFlow, coroutineScope))
            }
        }
    }
}
