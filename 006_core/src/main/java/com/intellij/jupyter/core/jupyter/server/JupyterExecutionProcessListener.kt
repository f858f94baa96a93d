/*
 * Turns a Jupyter server process's output and lifecycle events into values of the shared server
 * state flow. Stderr text is scanned for a server path and the first connection line; the
 * connection line yields connection parameters, which are published once as JupyterServerStarted.
 * Local targets, or handlers with no stored target environment, connect directly, while other
 * targets connect through the environment's port binding. Will-terminate and terminated events
 * both publish JupyterServerFinished, and killable handlers also get a closure launched on the IO
 * dispatcher.
 */
package com.intellij.jupyter.core.jupyter.server

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.target.local.LocalTargetEnvironment
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.JupyterNotebookProcessHandler
import com.intellij.jupyter.core.jupyter.connections.auth.notebook.JupyterNotebookAuthHandler
import com.intellij.jupyter.core.jupyter.execution.runConfiguration.JupyterServerCommandLineState
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.apache.http.client.utils.URIBuilder
import java.nio.file.Path

internal class JupyterExecutionProcessListener(
    private val mutableStateFlow: MutableStateFlow<JupyterServerState>,
    private val coroutineScope: CoroutineScope,
) : ProcessAdapter() {
    /**
     * Stays null until a connection line is parsed; once set, later connection lines are ignored
     * and nothing is republished.
     */
    private var location: JupyterConnectionParameters.Location? = null
    private var serverPath: String? = null
    private var token: String? = null

    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        val handler = event.processHandler
        if (LOG.isDebugEnabled) {
            val pid = handler.pid()
            LOG.debug("PID $pid: ${event.text.trimEnd().trimStart('\r', '\n')}")
        }

        // Connection and path lines are only looked for on stderr; stdout chunks are only logged.
        if (outputType != ProcessOutputTypes.STDERR) return

        // Kept from the first chunk that matches. A path that arrives after the connection line is
        // stored but never reaches the already published parameters.
        if (serverPath == null) {
            serverPath = JupyterNotebookProcessHandler.SERVER_PATH_PATTERN.find(event.text)?.groupValues?.get(1)
        }

        if (location == null) {
            // On no match, location stays null, so the next stderr chunk is tried again.
            val match = JupyterNotebookProcessHandler.findConnectionPattern(event.text) ?: return

            val targetUri = URIBuilder()
                .setScheme(match.protocol)
                .setHost(match.host)
                .setPort(match.port)
                .build()
            val targetEnvironment = handler.getUserData(JupyterServerCommandLineState.TARGET_ENVIRONMENT_KEY)
            val location =
                when (targetEnvironment) {
                    is LocalTargetEnvironment -> {
                        // no tunneling or redirects when configuring a local target
                        JupyterConnectionParameters.Location.Direct(targetUri)
                    }

                    null -> {
                        // Logged as an error but still handled like a local target, so the state
                        // is still published.
                        LOG.error("No target environment stored in $handler")
                        JupyterConnectionParameters.Location.Direct(targetUri)
                    }

                    else -> {
                        // Picks the binding whose target port equals the reported port, e.g.
                        // remote 8888 bound to a local endpoint, and uses that endpoint's host and
                        // port. If no binding matches, firstNotNullOf throws
                        // NoSuchElementException.
                        val (actualHost, actualPort) = targetEnvironment.targetPortBindings.entries
                            .firstNotNullOf { (binding, localPort) -> if (binding.target == targetUri.port) localPort else null }
                            .localEndpoint

                        // Copies the reported URI, keeping its scheme, and replaces only host and
                        // port with the local endpoint.
                        val uri = URIBuilder(targetUri)
                            .setHost(actualHost)
                            .setPort(actualPort)
                            .build()

                        // Keeps both the locally reachable URI and the URI the server reported on
                        // its target.
                        JupyterConnectionParameters.Location.Tunneled(uri, targetUri)
                    }
                }

            this.location = location
            this.token = match.token

            val presentableName = jupyterServerPresentableName(targetEnvironment, location)

            mutableStateFlow.value = JupyterServerStarted(
                JupyterConnectionParameters(
                    location = location,
                    ownership = JupyterConnectionParameters.Ownership.StartedManaged(null, presentableName),
                    authHandler = JupyterNotebookAuthHandler(match.token),
                    serverPath = serverPath?.let { Path.of(it) }?.let { JupyterConnectionParameters.ServerPath.Local(it) },
                )
            )
        }
    }

    override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {
        val handler = event.processHandler
        if (LOG.isDebugEnabled) {
            val pid = handler.pid()
            LOG.debug("PID $pid: Process $handler will terminate")
        }

        // Published before the process has exited; processTerminated sets the same value again,
        // which a StateFlow does not re-emit when the value is equal.
        mutableStateFlow.value = JupyterServerFinished

        when (handler) {
            is KillableProcessHandler -> {
                // Other handler types get no extra work here.
                coroutineScope.launch(Dispatchers.IO, block = JupyterExecutionProcessListenerProcessWillTerminateClosure2(handler))
            }
        }
    }

    override fun processTerminated(event: ProcessEvent) {
        val handler = event.processHandler
        if (LOG.isDebugEnabled) {
            val pid = handler.pid()
            LOG.debug("PID $pid: Process $handler terminated with exit code ${event.exitCode}")
        }

        mutableStateFlow.value = JupyterServerFinished
    }

    companion object {
        private val LOG = Logger.getInstance(JupyterExecutionProcessListener::class.java)

        /**
         * Gives null for handlers that are not BaseProcessHandler or whose process does not
         * support pid(); the result is only used in debug log lines.
         */
        private fun ProcessHandler.pid() =
            try {
                (this as? BaseProcessHandler)?.process?.pid()
            } catch (_: UnsupportedOperationException) {
                null
            }
    }
}
