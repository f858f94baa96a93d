/*
 * Builds a suspending lambda object that starts a managed Jupyter server through the given
 * execution. It connects the server's lifecycle callbacks to the project's tool window, to IDE
 * notifications and to an optional listener.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.server.ui.notifyJupyterServerStarted
import com.intellij.jupyter.core.jupyter.server.ui.notifyJupyterServerTerminated
import com.intellij.jupyter.py.connections.managed.toolwindow.JupyterServerToolWindowService
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything startServer needs, so the launch can run later in whichever coroutine invokes
 * this object.
 */
internal class JupyterManagedServerServiceDelegateLaunchAndStartServerClosure2(
    private val execution: JupyterServerExecutionImpl,
    private val config: JupyterRuntimeManagedServerInfo,
    private val settings: JupyterManagedServerConfig,
    private val project: Project,
    private val publisher: JupyterServerExecution.Listener?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The tool window tab is set up in onBeforeStartNotify, before the server reports itself
        // initialised. Both onServerInit and onServerTerminated inform the publisher first, which
        // is skipped when it is null, and then show a project notification.
        execution.startServer(
            managedServerConfiguration = config,
            settings = settings,
            onBeforeStartNotify = {
                project.getService(JupyterServerToolWindowService::class.java).setupTabInToolbar(it, config)
            },
            onServerInit = {
                publisher?.managedServerStarted(execution, it)
                notifyJupyterServerStarted(project, it)
            },
            onServerTerminated = {
                publisher?.managedServerStopped(execution)
                notifyJupyterServerTerminated(project)
            },
        )
    }
}
