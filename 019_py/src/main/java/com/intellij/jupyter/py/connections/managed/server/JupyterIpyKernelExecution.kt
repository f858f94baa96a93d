/*
 * Implements JupyterServerExecution for the ipykernel path, with no server process managed here.
 * state always reports a started server with fixed connection parameters and the kernel name
 * "python". Stopping hands back a job that is already complete, and listeners are not kept.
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
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import java.net.URI

class JupyterIpyKernelExecution : JupyterServerExecution {
  /**
   * Each read creates a new deferred, and nothing in this class completes it.
   */
  override val connectionDeferred: Deferred<JupyterConnectionParameters>
    get() = CompletableDeferred()
  override val state: JupyterServerState
    get() = JupyterServerStarted(emptyJupyterConnectionParameters)

  override fun stopOrDetach(decision: ProcessCloseConfirmation): Job {
    // CompletableDeferred(Unit) is created already completed, so a caller joining this job resumes
    // at once.
    return CompletableDeferred(Unit)
  }

  /**
   * Listeners are dropped, because the reported state never changes.
   */
  override fun addStateListener(listener: JupyterServerStateListener) = Unit

  companion object {
    const val DEFAULT_PYTHON_KERNEL_NAME = "python"

    /**
     * Built once in the companion object and shared by the state of every instance.
     */
    private val emptyJupyterConnectionParameters = JupyterConnectionParameters("", JupyterHttpParams(URI.create(""), JupyterTokenAuthParams(""), ""), null, null,
                                                                               DEFAULT_PYTHON_KERNEL_NAME)
  }
}
