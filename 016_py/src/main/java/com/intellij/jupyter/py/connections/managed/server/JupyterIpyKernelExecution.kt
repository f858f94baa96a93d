/*
 * Reports a fixed, already-started state for ipykernel connections, and no server process is
 * managed here. getState and getConnectionDeferred both expose the same shared companion
 * parameters and complete at once. Listeners are never called, and stopping returns a job that is
 * already finished.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.connections.runtime.JupyterHttpParams
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStateListener
import java.net.URI
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

/**
 * Execution handler for `ipykernel` based Jupyter connections.
 */
class JupyterIpyKernelExecution : JupyterServerExecution {
  /**
   * Each call builds a new JupyterServerStarted that wraps the same shared parameters object.
   */
  override fun getState(): JupyterServerState = JupyterServerStarted(IPyKernelConnectionParameters)

  override fun addStateListener(listener: JupyterServerStateListener) {
    // Do nothing, the state never changes
  }

  /**
   * The deferred is already completed, so callers that await it resume at once with the shared
   * parameters.
   */
  override fun getConnectionDeferred(): Deferred<JupyterConnectionParameters> =
    CompletableDeferred<JupyterConnectionParameters>(IPyKernelConnectionParameters)

  /**
   * The decision is ignored. A CompletableDeferred completed with Unit serves as a finished Job,
   * so joining it never suspends.
   */
  fun stopOrDetach(decision: ProcessCloseConfirmation): Job = CompletableDeferred(Unit)

  companion object {
    // This single instance is shared by every caller, and type is its only non-empty field.
    val IPyKernelConnectionParameters: JupyterConnectionParameters =
      JupyterConnectionParameters(
        connectionId = "",
        api = JupyterHttpParams(
          baseUrl = URI.create(""),
          JupyterTokenAuthParams(""),
          rootDir = ""
        ),
        type = "ipykernel",
      )
  }
}
