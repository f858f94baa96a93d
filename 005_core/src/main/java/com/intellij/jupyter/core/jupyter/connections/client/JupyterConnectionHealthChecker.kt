/*
 * Re-checks a Jupyter client's connection at intervals while that connection is in a Success
 * state. onStatusChange holds a mutex, starts a repeating loop on Success, and cancels it on
 * Failed or NotStarted. Each start cancels the previous loop before it launches a new one. The
 * loop waits one registry interval and then calls checkConnection, but only if the client's cached
 * status is still Success. The loop runs in a child of the shared Jupyter coroutine scope, and
 * dispose cancels that child scope.
 */
package com.intellij.jupyter.core.jupyter.connections.client

import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus.Failed
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus.NotStarted
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus.Success
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class JupyterConnectionHealthChecker(client: JupyterClientImpl): Disposable {
    private val scope: CoroutineScope = service<JupyterCoroutine>().coroutineScope.childScope("${client.uri} health checker")
    private var asyncTask: Deferred<Unit>? = null
    private val mutex = Mutex()

    val client: JupyterClientImpl = client
    companion object {
        /**
         * This value is read again before each wait, so a change to the registry value applies
         * from the next interval.
         */
        private val healthCheckIntervalMs: Long get() =
            Registry.get("jupyter.health.check.ms").asInteger().toLong()
    }

    override fun dispose() {
        scope.cancel()
    }

    /**
     * The lock stops two status changes from interleaving the steps that cancel and replace
     * asyncTask.
     */
    suspend fun onStatusChange(status: JupyterConnectionStatus) = mutex.withLock {
        when (status) {
            is Failed,
            is NotStarted -> stopCheck()
            is Success -> startCheck()
        }
    }

    private fun startCheck() {
        asyncTask?.cancel()

        asyncTask = scope.async {
            while (true) {
                // The first check runs only after one full interval has passed.
                delay(healthCheckIntervalMs)
                checkConnectionHealth()
            }
        }
    }

    private fun stopCheck() {
        asyncTask?.cancel()
        asyncTask = null
    }

    private suspend fun checkConnectionHealth() {
        // The cached status can change after the loop starts.
        when (client.cachedConnectionStatus) {
            NotStarted,
            is Failed -> Unit
            is Success -> {
                client.checkConnection()
            }
        }
    }
}
