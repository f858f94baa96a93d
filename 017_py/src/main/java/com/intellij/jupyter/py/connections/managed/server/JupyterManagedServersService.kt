/*
 * Keeps one managed Jupyter server controller per runtime server info for the whole application.
 * Controllers are created on demand and removed when they are stopped or detached. All map access
 * goes through a single lock. Creating a controller launches its start under background progress
 * on the service scope and returns the controller at once. At construction the service subscribes
 * to the SDK and connection-config topics, and their listeners use lookup, stop and start
 * callbacks, so SDK or configuration changes can stop or start the matching server. Disposal marks
 * the service disposed and empties the map, after which getOrStartServer fails.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerController
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.coroutines.childScope
import com.jetbrains.python.sdk.PySdkListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Service(Service.Level.APP)
class JupyterManagedServersService(val scope: CoroutineScope) : Disposable {

    private val lock: Any = Any()
    /**
     * Keys are server infos and each value is the controller built for that key; entries are only
     * added through getOrPut, so a key never gets a second controller while it is present.
     */
    private val serverExecutions: MutableMap<JupyterRuntimeManagedServerInfo, JupyterLabManagedServerController> = mutableMapOf()
    /**
     * Set before the lock is taken in dispose; getOrStartServer checks it under the lock and
     * refuses to create controllers once it is true.
     */
    private var isDisposed = false

    init {
        subscribeToMessageBus()
    }

    override fun dispose() {
        isDisposed = true
        synchronized(lock) {
            serverExecutions.clear()
        }
    }

    fun getAllServersConfigs(): List<JupyterRuntimeManagedServerInfo> =
        synchronized(lock) {
            serverExecutions.keys.toList()
        }

    fun getServer(managedServerConfiguration: JupyterRuntimeManagedServerInfo): JupyterLabManagedServerController? =
        synchronized(lock) {
            serverExecutions[managedServerConfiguration]
        }

    fun stopOrDetach(managedServerConfiguration: JupyterRuntimeManagedServerInfo, decision: ProcessCloseConfirmation): Job {
        // The entry is removed under the lock but stopped outside it, so the lock is not held
        // during the stop, and a repeated call for the same info finds nothing.
        val server = synchronized(lock) {
            val result = serverExecutions.remove(managedServerConfiguration)

            result
        }
        // With no registered controller the returned job is already complete, so callers that join
        // it continue immediately.
        return server?.stopOrDetach(decision) ?: CompletableDeferred(Unit)
    }

    fun getOrStartServer(serverConfiguration: JupyterRuntimeManagedServerInfo): JupyterLabManagedServerController =
        synchronized(lock) {

            if (isDisposed)
                error("Service is disposed")

            // startServer runs while the lock is still held, so concurrent callers for the same
            // info share one controller and trigger one start.
            val result = serverExecutions.getOrPut(
                serverConfiguration,
                {
                    startServer(serverConfiguration)
                }
            )

            result
        }

    private fun startServer(serverConfiguration: JupyterRuntimeManagedServerInfo): JupyterLabManagedServerController {
        // Each server gets its own child scope of the service scope, named after the server's
        // display name.
        val processScope = scope.childScope(serverConfiguration.displayName)

        val serverProcess = JupyterLabManagedServerController(serverConfiguration, processScope)

        val project = serverConfiguration.module.project

        // The start is asynchronous, so the returned controller may not be running yet; a failure
        // is shown and logged, then rethrown to fail the launched job, while the map entry
        // remains.
        scope.launch {
            try {
                withBackgroundProgress(
                    project = project,
                    title = JupyterBundle.message("Jupyter.managed.server.starting", serverConfiguration.displayName),
                    cancellable = true,
                    action = { serverProcess.startServer() }
                )
            }
            catch (t: Throwable) {
                JupyterNotification.displayAndLogError(project, t)

                throw t
            }
        }

        return serverProcess
    }

    private fun subscribeToMessageBus() {
        // Passing this service as the disposable ties both subscriptions to the service's
        // lifetime.
        val connection = ApplicationManager.getApplication().messageBus.connect(this)
        connection.subscribe(
            PySdkListener.TOPIC,
            JupyterServerSdkListener(
                { module ->
                    synchronized(lock) {
                        // If several server infos share the module, only the first one found is
                        // handed to the listener.
                        serverExecutions.keys.firstOrNull { it.module == module }
                    }
                },
                { info, decision ->
                    stopOrDetach(info, decision).join()
                },
                JupyterServerSdkUtil::askUserToStopOrRestart
            )
        )

        connection.subscribe(
            JupyterConnectionSettingsManager.JUPYTER_CONFIGS_TOPIC,
            JupyterServerConfigListener(
                ::getRunning,
                { info, decision ->
                    stopOrDetach(info, decision).join()
                },
                { info, _ ->
                    getOrStartServer(info)
                },
                JupyterServerSdkUtil::askUserToStopOrRestart
            )
        )
    }

    internal fun getRunning(config: JupyterServerConfig): JupyterRuntimeManagedServerInfo? {
        synchronized(lock) {
            // Matches on the config id alone and returns the first match, or null when no server
            // for that config is registered.
            val result = serverExecutions.keys.find { it.configId == config.id }

            return result
        }
    }

    companion object {

        fun getInstance(): JupyterManagedServersService = service()
    }
}
