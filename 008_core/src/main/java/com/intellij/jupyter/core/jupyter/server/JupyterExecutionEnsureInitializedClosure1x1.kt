/*
 * Reacts to managed Jupyter server state changes as a suspend function object. For the started and
 * finished states it shows a notification on the EDT and publishes a message-bus event; all other
 * states are ignored. The notifications are launched in the supplied scope, but the bus publish
 * runs synchronously in the caller.
 */
package com.intellij.jupyter.core.jupyter.server

import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStartError
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerPackageInstalling
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.server.ui.notifyJupyterServerStarted
import com.intellij.jupyter.core.jupyter.server.ui.notifyJupyterServerTerminated
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class JupyterExecutionEnsureInitializedClosure1x1(
  private val scope: CoroutineScope,
  private val execution: JupyterExecution,
) : suspend (JupyterServerState) -> Unit {
  override suspend fun invoke(state: JupyterServerState) {
    when (state) {
      JupyterServerStopped, JupyterServerStarting, JupyterServerPackageInstalling, is JupyterServerStartError -> {
        // No operation
      }
      is JupyterServerStarted -> {
        // The notification is launched without waiting, so the bus publish below may reach
        // listeners before the notification appears.
        scope.launch(Dispatchers.EDT) {
          notifyJupyterServerStarted(execution.project, state.connectionParameters)
        }
        execution.project.messageBus.syncPublisher(JupyterServerExecution.Listener.TOPIC)
          .managedServerStarted(execution, state.connectionParameters)
      }
      // JupyterServerFinished is matched as a single value, not by type, like the stopped,
      // starting and package-installing states.
      JupyterServerFinished -> {
        scope.launch(Dispatchers.EDT) {
          notifyJupyterServerTerminated(execution.project)
        }
        execution.project.messageBus.syncPublisher(JupyterServerExecution.Listener.TOPIC)
          .managedServerStopped(execution)
      }
    }
  }
}
