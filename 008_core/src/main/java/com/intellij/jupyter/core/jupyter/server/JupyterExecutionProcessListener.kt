/*
 * Watches a Jupyter server process and drives the shared state flow from its lifecycle callbacks.
 * Both the will-terminate and the terminated callbacks set the state to finished, so collectors
 * see that state as soon as shutdown begins. Stderr output is scanned until a server path is
 * found, and every chunk of output is debug-logged with the process id where one is available. For
 * killable handlers, a five-second watchdog on the IO dispatcher force-kills a process that still
 * has not exited.
 */
package com.intellij.jupyter.core.jupyter.server

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

/**
 * Process listener that perform state updates
 */
class JupyterExecutionProcessListener(
  private val mutableStateFlow: MutableStateFlow<JupyterServerState>,
  private val coroutineScope: CoroutineScope
) : ProcessAdapter() {
  /**
   * Null until the pattern first matches stderr text, and never overwritten after that.
   */
  private var serverPath: String? = null

  companion object {
    private val LOG: Logger = Logger.getInstance(JupyterExecutionProcessListener::class.java)

    /** Returns pid if available and supported */
    private fun ProcessHandler.pid(): Long? {
      // Only handlers backed by a java Process yield a pid; Process.pid throws
      // UnsupportedOperationException where it is unsupported, and that case is mapped to null.
      return try {
        (this as? BaseProcessHandler<*>)?.process?.pid()
      }
      catch (e: UnsupportedOperationException) {
        null
      }
    }
  }

  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    val processHandler = event.processHandler
    // takeIf skips building the message unless debug logging is on.
    LOG.takeIf(Logger::isDebugEnabled)?.debug("PID ${processHandler.pid()}: ${event.text.trimEnd().trimStart('\r', '\n')}")

    if (outputType != ProcessOutputTypes.STDERR) {
      return
    }

    if (serverPath == null) {
      serverPath = JupyterManagedServerProcessHandler.SERVER_PATH_PATTERN.find(event.text)?.groupValues?.get(1)
    }
  }

  override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {
    val processHandler = event.processHandler
    LOG.takeIf(Logger::isDebugEnabled)?.debug("PID ${processHandler.pid()}: Process $processHandler will terminate")

    // Setting the state here, as well as in processTerminated, reports finished before the process
    // actually exits; setting the same value again leaves a StateFlow unchanged.
    mutableStateFlow.value = JupyterServerFinished

    if (processHandler !is KillableProcessHandler) {
      return
    }
    coroutineScope.launch(Dispatchers.IO) {
      delay(5.seconds)
      // If the process exits within the five seconds, nothing is killed.
      if (!processHandler.isProcessTerminated) {
        LOG.info("PID ${processHandler.pid()}: Process $processHandler still hasn't terminated. Killing it.")
        processHandler.killProcess()
      }
    }
  }

  override fun processTerminated(event: ProcessEvent) {
    val processHandler = event.processHandler
    LOG.takeIf(Logger::isDebugEnabled)?.debug("PID ${processHandler.pid()}: Process $processHandler terminated with exit code ${event.exitCode}")

    mutableStateFlow.value = JupyterServerFinished
  }

}
