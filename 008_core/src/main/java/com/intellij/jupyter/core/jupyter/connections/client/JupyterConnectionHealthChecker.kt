/*
 * Runs a repeating connection check for one JupyterClientImpl while its status is Success.
 * onStatusChange holds a mutex, starts a new loop on Success and cancels the loop on any other
 * status. Each loop waits one registry-set interval and then checks the connection. Loops run in a
 * child scope of the shared JupyterCoroutine scope, and dispose cancels that scope.
 */
package com.intellij.jupyter.core.jupyter.connections.client

import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class JupyterConnectionHealthChecker(
  val client: JupyterClientImpl,
) : Disposable {


  private val scope = service<JupyterCoroutine>().coroutineScope.childScope("${client.uri} health checker")
  private var asyncTask: Deferred<Unit>? = null
  private val mutex = Mutex()

  override fun dispose() {
    scope.cancel()
  }

  suspend fun onStatusChange(status: JupyterConnectionStatus) = mutex.withLock {
    when (status) {
      is JupyterConnectionStatus.Failed -> stopCheck()
      is JupyterConnectionStatus.NotStarted -> stopCheck()
      JupyterConnectionStatus.Disposed -> stopCheck()
      is JupyterConnectionStatus.Success -> startCheck()
    }
  }


  private fun startCheck() {
    // Cancels the previous loop first, so a repeated Success still leaves only one loop running
    // for this checker.
    asyncTask?.cancel()
    asyncTask = scope.async {
      while(true) {
        // The wait comes before the check, so the first check runs one full interval after
        // Success.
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
    // Re-reads the client's cached status and skips the check unless it is still Success, even if
    // onStatusChange has not yet stopped the loop.
    when(client.cachedConnectionStatus) {
      is JupyterConnectionStatus.Failed -> return
      JupyterConnectionStatus.NotStarted  -> return
      JupyterConnectionStatus.Disposed -> return
      is JupyterConnectionStatus.Success  ->  client.checkConnection()
    }
  }

  companion object {
    /**
     * This is a getter, so it reads the registry again before every wait, and a changed value
     * applies from the next interval.
     */
    private val healthCheckIntervalMs: Long
      get() = Registry.get("jupyter.health.check.ms").asInteger().toLong()

  }

}
