/*
 * Describes a running Jupyter server: its current state with change listeners, a deferred that
 * completes with connection parameters once started, and stopping or detaching.
 */
package com.intellij.jupyter.core.jupyter.server.common

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

interface JupyterServerExecution {
  val state: JupyterServerState
  fun addStateListener(listener: JupyterServerStateListener)

  /**
   * await server started
   */
  val connectionDeferred: Deferred<JupyterConnectionParameters>

  /**
   * The returned Job lets callers wait for the stop or detach to finish.
   */
  fun stopOrDetach(decision: ProcessCloseConfirmation): Job
}
