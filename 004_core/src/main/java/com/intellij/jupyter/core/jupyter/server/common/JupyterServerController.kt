/*
 * Defines the contract for one managed Jupyter server: its state, process handler, server info and
 * start time, a deferred that completes with connection parameters, and a way to stop or detach
 * it.
 */
package com.intellij.jupyter.core.jupyter.server.common

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

interface JupyterServerController {
  val state: JupyterServerState
  val connectionHandler: JupyterManagedServerProcessHandler?
  val serverInfo: JupyterRuntimeManagedServerInfo
  val startTime: Long
  /**
   * Callers await this Deferred to get connection parameters, and it ends exceptionally if the
   * server never provides them.
   */
  val connectionDeferred: Deferred<JupyterConnectionParameters>
  /**
   * @return job reflecting closing status of the JS
   */
  fun stopOrDetach(decision: ProcessCloseConfirmation): Job
}
