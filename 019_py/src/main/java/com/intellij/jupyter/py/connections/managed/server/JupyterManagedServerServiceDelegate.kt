/*
 * Keeps one Jupyter server execution per managed-server runtime info and starts, reuses, stops or
 * detaches those executions. All access to the execution map goes through a single lock, while the
 * slow work (launching a server, stopping it, asking the user) runs outside it. Starting registers
 * the execution first and then launches the server in the background under a progress indicator.
 * Application-level message bus listeners for Python SDK changes and Jupyter config changes call
 * back into the lookup, stop and start methods here.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.util.messages.MessageBusConnection
import com.jetbrains.python.sdk.PySdkListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls

/**
 * Tracks managed Jupyter server executions and reacts to SDK and connection config changes.
 */
@Service(Service.Level.APP)
class JupyterManagedServerServiceDelegate : Disposable {
  /**
   * Subscribes as soon as the service is built; the listeners read the lock and map only when a
   * message is handled.
   */
  init {
    subscribeToMessageBus()
  }

  private val lock = Any()

  /**
   * Guarded by lock; insertion order decides which entry the key searches in getRunning and the
   * SDK listener find first when several match.
   */
  private val currentExecutions: MutableMap<JupyterRuntimeManagedServerInfo, JupyterServerExecutionImpl> = LinkedHashMap()
  private var isDisposed = false


  override fun dispose() {
    synchronized(lock) {
      // Only drops the references; nothing here stops or detaches the executions themselves.
      currentExecutions.clear()
    }
  }

  /**
   * Can return an execution whose state is already finished, because entries leave the map only
   * through stopOrDetach or dispose.
   */
  fun getManaged(managedServerConfiguration: JupyterRuntimeManagedServerInfo): JupyterServerExecution? {
    return synchronized(lock) { currentExecutions[managedServerConfiguration] }
  }

  fun stopOrDetach(managedServerConfiguration: JupyterRuntimeManagedServerInfo, decision: ProcessCloseConfirmation): Job {
    // Removing under the lock means that of two concurrent calls for the same key only one gets
    // the execution; the other returns at once.
    val execution = synchronized(lock) { currentExecutions.remove(managedServerConfiguration) }
                    ?: return CompletableDeferred(Unit)

    // Runs outside the lock; a null result means there is nothing to wait for, so an already
    // completed job keeps join() uniform for callers.
    val result = execution.stopOrDetach(decision)
    return result ?: CompletableDeferred(Unit)
  }

  fun startManagedServer(managedServerConfiguration: JupyterRuntimeManagedServerInfo, settings: JupyterManagedServerConfig): JupyterServerExecution {
    // Pairs the execution with a flag that is true only for the caller that created it, so a
    // server is launched once per new entry.
    val (state, start) = synchronized(lock) {
      check(!isDisposed) { "Already disposed" }

      val previousExecution = currentExecutions[managedServerConfiguration]
      // A finished previous execution is replaced in the map, and an unfinished one is returned as
      // is, so repeated starts never run two servers for one key.
      if (previousExecution != null && !previousExecution.state.isFinished) {
        return@synchronized previousExecution to false
      }

      val newExecution = JupyterServerExecutionImpl()
      currentExecutions[managedServerConfiguration] = newExecution
      newExecution to true
    }

    if (!start) {
      return state
    }

    // Resolved before the background launch; if the module is already disposed the publisher is
    // null and the launch still proceeds without notifications.
    val publisher = managedServerConfiguration.module.takeUnless { it.isDisposed }
      ?.project
      ?.messageBus
      ?.syncPublisher(JupyterServerExecution.Listener.TOPIC)

    // Returns immediately; the returned execution's state is updated by the background launch.
    launchBackground {
      launchAndStartServer(state, managedServerConfiguration, settings, publisher)
    }
    return state
  }

  private suspend fun launchAndStartServer(
    execution: JupyterServerExecutionImpl,
    config: JupyterRuntimeManagedServerInfo,
    settings: JupyterManagedServerConfig,
    publisher: JupyterServerExecution.Listener?,
  ) {
    val project = config.module.project
    // The progress is cancellable; the closure does the actual launch and reports through the
    // publisher.
    withBackgroundProgress(
      project,
      JupyterBundle.message("Jupyter.managed.server.starting", settings.name),
      true,
      JupyterManagedServerServiceDelegateLaunchAndStartServerClosure2(execution, config, settings, project, publisher)
    )
  }

  private fun subscribeToMessageBus() {
    // Connecting with this service as parent ties both subscriptions to its disposal.
    val connection: MessageBusConnection = ApplicationManager.getApplication().messageBus.connect(this)

    connection.subscribe(
      PySdkListener.TOPIC,
      JupyterServerSdkListener(
        { module -> synchronized(lock) { currentExecutions.keys.find { it.module == module } } },
        {
          // Suspends until stopOrDetach's job completes, so the listener resumes only after the
          // old execution is handled.
          managedServerConfiguration: JupyterRuntimeManagedServerInfo,
          decision: ProcessCloseConfirmation ->
          this.stopOrDetach(managedServerConfiguration, decision).join()
        },
        JupyterManagedServerServiceDelegateSubscribeToMessageBusClosure3(this)
      )
    )

    connection.subscribe(
      JupyterConnectionSettingsManager.JUPYTER_CONFIGS_TOPIC,
      JupyterServerConfigListener(
        JupyterManagedServerServiceDelegateSubscribeToMessageBusClosure4(this),
        {
          managedServerConfiguration: JupyterRuntimeManagedServerInfo,
          decision: ProcessCloseConfirmation ->
          this.stopOrDetach(managedServerConfiguration, decision).join()
        },
        {
          runtimeInfo: JupyterRuntimeManagedServerInfo,
          settings: JupyterManagedServerConfig ->
          this.startManagedServer(runtimeInfo, settings)
        },
        JupyterManagedServerServiceDelegateSubscribeToMessageBusClosure7(this)
      )
    )
  }

  internal fun getRunning(config: JupyterServerConfig): JupyterRuntimeManagedServerInfo? {
    synchronized(lock) {
      // Matches by configId, returning the first such running entry in insertion order.
      return currentExecutions.keys.find { it.configId == config.id }
    }
  }

  internal suspend fun askUserToStopOrRestart(@Nls title: String, @Nls message: String): ProcessCloseConfirmation {
    // The dialog must be shown on the EDT, so the suspending caller waits here for the user's
    // choice.
    val exitCode = withContext(Dispatchers.EDT) {
      writeIntentReadAction {
        Messages.showOkCancelDialog(
          null as Project?,
          message,
          title,
          JupyterBundle.message("dialog.connection.settings.changed.stop.button"),
          JupyterBundle.message("dialog.connection.settings.changed.restart.keep.running"),
          Messages.getQuestionIcon()
        )
      }
    }
    // The first (OK) button stops the server, the other one keeps it running
    return if (exitCode == Messages.OK)
      // Any result other than OK, including closing the dialog, yields DISCONNECT.
      ProcessCloseConfirmation.TERMINATE
    else
      ProcessCloseConfirmation.DISCONNECT
  }
}
