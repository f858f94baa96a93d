/*
 * Launches a JupyterLab server for a module's Python SDK and tracks its lifecycle as a state
 * value, which every change publishes to the application message bus and to registered listeners.
 * startServer moves through package installation and process creation, then suspends until the
 * process handler's callbacks complete an internal deferred. It then builds connection parameters
 * and completes connectionDeferred with them. Any failure records JupyterServerStartError and
 * fails connectionDeferred. stopOrDetach cancels connectionDeferred and, when a live process
 * exists, stops or detaches it on the IO dispatcher within the given scope.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterProcessStartException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterlabProcessInitException
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterProcessException
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerPackageInstalling
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStartError
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped
import com.intellij.jupyter.core.jupyter.connections.runtime.JupyterHttpParams
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerController
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStateListener
import com.intellij.jupyter.py.connections.managed.JupyterPackageUtils
import com.intellij.jupyter.py.helper.JupyterPyUtils
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.jetbrains.python.run.PythonInterpreterTargetEnvironmentFactory
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async

class JupyterLabManagedServerController(
  override val serverInfo: JupyterRuntimeManagedServerInfo,
  val scope: CoroutineScope
) : JupyterServerController, JupyterServerExecution {

  @Volatile
  override var state: JupyterServerState = JupyterServerStopped
    /**
     * Assigning the current value does nothing, so the second JupyterServerStarting assignment in
     * internalStartServer sends no second event.
     */
    internal set(value) {
      if (field == value) return
      field = value
      thisLogger().info("Jupyter server ${serverInfo.displayName} state changed to $value")
      // The message bus is notified before the per-instance listeners, in the order they were
      // added.
      eventsPublished.serverStateChanged(this, value)
      stateListeners.forEach { it.stateChanged(value) }
    }

  /**
   * The copy-on-write list lets listeners be added while the setter iterates on another thread.
   */
  private val stateListeners = CopyOnWriteArrayList<JupyterServerStateListener>()

  override fun addStateListener(listener: JupyterServerStateListener) {
    stateListeners.add(listener)
  }

  /** Completes once the handler reports the server reachable, or fails when it errs or the process ends first. */
  private val serverInit = CompletableDeferred<Unit>()

  /**
   * This is set before the process starts, and setInited relies on it being non-null.
   */
  var sdk: Sdk? = null
    private set

  override var connectionHandler: JupyterManagedServerProcessHandler? = null
    private set

  /**
   * This is reset at the start of each startServer call, so it records the latest start attempt.
   */
  override var startTime: Long = System.currentTimeMillis()
    private set

  override val connectionDeferred: CompletableDeferred<JupyterConnectionParameters> = CompletableDeferred()
  private val eventsPublished = ApplicationManager.getApplication().messageBus.syncPublisher(JupyterServerProcessListener.TOPIC)

  /**
   * Callers must run this in a coroutine, and its failures propagate after they are recorded.
   */
  suspend fun startServer() {
    try {
      internalStartServer()
    }
    catch (t: Throwable) {
      // Every throwable ends up here, cancellation included, so a cancelled start also ends in the
      // error state.
      state = JupyterServerStartError(t)
      connectionDeferred.completeExceptionally(t)
      throw t
    }
  }

  private suspend fun internalStartServer() {
    startTime = System.currentTimeMillis()
    val module = serverInfo.module
    val project = module.project

    state = JupyterServerPackageInstalling
    val sdkInner = JupyterPyUtils.detectSdkAndProcessErrors(project, module)
    sdk = sdkInner
    JupyterPackageUtils.installJupyterLabIfRequired(project, sdkInner)

    state = JupyterServerStarting
    val processHandler = try {
      createProcessHandler(project, sdkInner, module)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (t: Throwable) {
      throw JupyterProcessStartException(t)
    }
    // stopOrDetach cancels connectionDeferred, so a stop requested while the handler was being
    // created is detected here. connectionHandler is already set at that point, so the new process
    // can be stopped.
    if (connectionDeferred.isCancelled) {
      stopOrDetach(ProcessCloseConfirmation.TERMINATE)
      throw CancellationException("Jupyter server was stopped before it started")
    }

    state = JupyterServerStarting
    try {
      // startNotify begins process monitoring, and the await suspends until one of the three
      // handler callbacks completes or fails serverInit.
      processHandler.startNotify()
      serverInit.await()
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (t: Throwable) {
      throw JupyterlabProcessInitException(project, processHandler, t)
    }
    // This runs only after serverInit completed normally, so the handler has reported a location.
    setInited()
  }

  private suspend fun createProcessHandler(project: Project, sdkInner: Sdk, module: Module): JupyterManagedServerProcessHandler {
    // The cast assumes the config for this server is a managed-server config, and it throws
    // otherwise.
    val serverConfig = JupyterConnectionSettingsManager.getInstance().getConfig(serverInfo.configId) as JupyterManagedServerConfig

    val runParams = extractRunParams(serverConfig)
    // For example, the run params ["--port", "8889", "--no-browser"] become ["--port", "8889",
    // "--no-browser", "--allow-root"], because distinct drops the repeated flag.
    val targetRunArgs = (runParams + "--no-browser" + "--allow-root").distinct()
    // A missing or non-numeric --port value gives null.
    val port = searchCmdArgValue(runParams, "--port")?.toIntOrNull()

    val pythonExecScript: String = "jupyterlab"

    val request = PythonInterpreterTargetEnvironmentFactory.findPythonTargetInterpreter(sdkInner, project).targetEnvironmentRequest
    // An EmptyProgressIndicator is used when no indicator belongs to the current thread.
    val indicator = ProgressManager.getInstance().progressIndicator ?: EmptyProgressIndicator()
    val (targetEnvironment, targetCommandLine) = jupyterStartTargetedCommandLine(request, indicator, sdkInner, serverInfo.workingDirectory, port,
                                                                                 targetRunArgs, pythonExecScript)
    // When the process ends, a server that was running is marked as finished
    val serverProcessHandler = JupyterManagedServerProcessHandler(targetEnvironment, targetCommandLine, indicator,
      { serverInit.complete(Unit) },
      { handler, _, _ ->
        serverInit.completeExceptionally(JupyterProcessException(handler.exitCode, handler.collectErrorData()))
      if (state is JupyterServerStarted) {
        state = JupyterServerFinished
      }
    }, { e, _ -> serverInit.completeExceptionally(e) })

    // The handler is stored before it is returned so that stopOrDetach and setInited can reach it.
    connectionHandler = serverProcessHandler
    ProcessTerminatedListener.attach(serverProcessHandler, module.project)
    return serverProcessHandler
  }

  /**
   * When there is nothing to stop, an already completed Job is returned, so callers can always
   * join the result.
   */
  override fun stopOrDetach(decision: ProcessCloseConfirmation): Job {
    val logger = thisLogger()
    logger.debug("Stopping or detaching jupyter server ${serverInfo.displayName} with decision $decision")
    // Cancelling first lets an in-progress start notice the request at its isCancelled check.
    connectionDeferred.cancel()
    val processHandler = connectionHandler
    if (processHandler == null) {
      logger.debug("Process is already terminated, nothing to do")
      return CompletableDeferred(Unit)
    }
    else if (processHandler.isProcessTerminated || processHandler.isProcessTerminating) {
      logger.debug("Process is already terminated, nothing to do")
      return CompletableDeferred(Unit)
    }
    else {
      return scope.async(Dispatchers.IO, block = JupyterLabManagedServerControllerStopOrDetachClosure(decision, processHandler))
    }
  }

  /**
   * Call this only after a successful init, since it uses non-null assertions on sdk,
   * connectionHandler and location.
   */
  private fun setInited() {
    val serverConfig = JupyterConnectionSettingsManager.getInstance().getConfig(serverInfo.configId) as JupyterManagedServerConfig
    val sdkInner = sdk!!

    val processHandler = connectionHandler!!
    val address = processHandler.location!!
    val path = processHandler.serverPath?.let { Path.of(it) }
    // A null or blank token from the process falls back to the configured password. For example, a
    // token of "  " uses serverConfig.password instead.
    val token = processHandler.token?.takeIf { it.isNotBlank() }
                ?: serverConfig.password
    val params = JupyterHttpParams(address, JupyterTokenAuthParams(token), serverConfig.authority, false)
    val serverId = serverConfig.id
    val connectionParameters = JupyterConnectionParameters(serverId, params, path, sdkInner)
    // The state is set before the deferred completes, so code resumed by connectionDeferred
    // already sees JupyterServerStarted.
    state = JupyterServerStarted(connectionParameters)
    connectionDeferred.complete(connectionParameters)
  }
}
