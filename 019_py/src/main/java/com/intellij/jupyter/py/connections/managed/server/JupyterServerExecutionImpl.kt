/*
 * Starts a Python-based Jupyter server process for a module and publishes how to reach it. Callers
 * await the result through a one-shot deferred and can follow its progress through state
 * listeners. startServer resolves the SDK, installs JupyterLab if it is missing, builds the target
 * command line and wraps the process in a handler. The handler's init, termination and error
 * callbacks move the state and complete or fail the deferred. Only the first completion of the
 * deferred counts, so a later failure never replaces connection parameters that were already
 * delivered.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterManagedPackageInstallException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterManagedServerExited
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterNoSdkInstalledException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterUnsupportedSdkException
import com.intellij.jupyter.core.jupyter.connections.fus.JupyterConnectionsCollector
import com.intellij.jupyter.core.jupyter.connections.fus.JupyterManagedStartResult
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerPackageInstalling
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped
import com.intellij.jupyter.core.jupyter.connections.runtime.JupyterHttpParams
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStateListener
import com.intellij.jupyter.py.connections.managed.JupyterPackageUtils
import com.intellij.jupyter.py.stat.JupyterPyFeaturesCollector
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.platform.util.progress.reportRawProgress
import com.jetbrains.python.run.PythonInterpreterTargetEnvironmentFactory
import com.jetbrains.python.sdk.pythonSdk
import com.jetbrains.python.sdk.configuration.PythonSdkCreationWaiter
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

internal class JupyterServerExecutionImpl : JupyterServerExecution {
  /**
   * Set only once the process handler exists; it stays null if startup failed earlier, and
   * stopOrDetach then has nothing to stop.
   */
  private var managedConnectionHandler: JupyterManagedServerProcessHandler? = null
  /**
   * A CompletableDeferred accepts only its first completion; later complete or
   * completeExceptionally calls return false and change nothing.
   */
  private val _connectionFuture = CompletableDeferred<JupyterConnectionParameters>()
  override val connectionDeferred: Deferred<JupyterConnectionParameters>
    get() = _connectionFuture

  /**
   * Volatile because the state is assigned from the starting coroutine and from the process
   * handler's callbacks.
   */
  @Volatile
  override var state: JupyterServerState = JupyterServerStopped
    /**
     * Every assignment, including a repeat of the same value, notifies listeners synchronously on
     * the assigning thread.
     */
    internal set(value) {
      field = value
      notifyStateListeners(value)
    }

  private val stateListeners = mutableListOf<JupyterServerStateListener>()

  /**
   * The state is set before the deferred completes, so listeners see Started before any awaiter
   * can resume.
   */
  private fun setJupyterServerStartedState(connectionParameters: JupyterConnectionParameters) {
    state = JupyterServerStarted(connectionParameters)
    _connectionFuture.complete(connectionParameters)
  }

  /**
   * Fails the deferred but leaves the state as it is; the process may still be running.
   */
  private fun setRetrieveConnectionParametersException(e: Exception) {
    _connectionFuture.completeExceptionally(e)
  }

  /**
   * Always marks the server finished, but the deferred fails only if it was not already completed
   * with parameters.
   */
  private fun setExceptionallyStoppedState(handler: JupyterManagedServerProcessHandler) {
    state = JupyterServerFinished
    val error = JupyterManagedServerExited(handler)
    _connectionFuture.completeExceptionally(error)
  }

  private fun setExceptionallyStartedState(e: Throwable) {
    state = JupyterServerFinished
    _connectionFuture.completeExceptionally(e)
  }

  override fun addStateListener(listener: JupyterServerStateListener) {
    stateListeners.add(listener)
  }

  /**
   * Listeners run in the order they were added.
   */
  private fun notifyStateListeners(newState: JupyterServerState) {
    stateListeners.forEach { it.stateChanged(newState) }
  }

  suspend fun startServer(
    managedServerConfiguration: JupyterRuntimeManagedServerInfo,
    settings: JupyterManagedServerConfig,
    onBeforeStartNotify: (JupyterManagedServerProcessHandler) -> Unit,
    onServerInit: (JupyterConnectionParameters) -> Unit,
    onServerTerminated: (Boolean) -> Unit,
  ) {
    // The specific start failures are caught before Throwable so that each is logged with its own
    // result category.
    try {
      internalStartServer(managedServerConfiguration, settings, onServerInit, onServerTerminated, onBeforeStartNotify)
    }
    catch (e: JupyterManagedPackageInstallException) {
      JupyterConnectionsCollector.logManagedServerStart(JupyterManagedStartResult.PACKAGE_INSTALL_FAILED)
      setExceptionallyStartedState(e)
    }
    catch (e: JupyterNoSdkInstalledException) {
      JupyterConnectionsCollector.logManagedServerStart(JupyterManagedStartResult.NO_PROJECT_SDK)
      setExceptionallyStartedState(e)
    }
    catch (e: JupyterUnsupportedSdkException) {
      JupyterConnectionsCollector.logManagedServerStart(JupyterManagedStartResult.UNSUPPORTED_SDK)
      setExceptionallyStartedState(e)
    }
    catch (cancellation: CancellationException) {
      // Cancellation is not logged as an error; it is rethrown so the calling coroutine stays
      // cancelled.
      setExceptionallyStartedState(cancellation)
      throw cancellation
    }
    catch (e: Throwable) {
      JupyterConnectionsCollector.logManagedServerStart(JupyterManagedStartResult.UNKNOWN_ERROR)
      thisLogger().error("Jupyter server start error.", e)
      setExceptionallyStartedState(e)
    }
  }

  private suspend fun internalStartServer(
    managedServerConfiguration: JupyterRuntimeManagedServerInfo,
    settings: JupyterManagedServerConfig,
    onServerInit: (JupyterConnectionParameters) -> Unit,
    onServerTerminated: (Boolean) -> Unit,
    onBeforeStartNotify: (JupyterManagedServerProcessHandler) -> Unit,
  ) {
    // Taken from the current thread before any suspension; the handler later reports startup
    // progress through it.
    val startupProgressIndicator = getProgressIndicator()
    val module = managedServerConfiguration.module
    val project = module.project

    // Waits for any SDK configuration still in progress, so the lookup below does not miss an SDK
    // that is being created.
    reportRawProgress { indicator ->
      indicator.text(JupyterPyBundle.message("progress.text.creating.python.sdk"))
      PythonSdkCreationWaiter.waitCreatingSdk(module)
    }

    // The module's SDK is preferred over the project's; if neither exists, the EDT block runs
    // before the start is aborted.
    val pythonSdk = module.pythonSdk
                    ?: project.pythonSdk
                    ?: run {
                      withContext(Dispatchers.EDT, JupyterServerExecutionImplInternalStartServerClosure3(module))
                      throw JupyterNoSdkInstalledException()
                    }

    // This may switch the state to PackageInstalling, so Starting is set only after it returns.
    val jupyterApp = detectStartOrInstallJupyter(project, pythonSdk)

    state = JupyterServerStarting

    val request = PythonInterpreterTargetEnvironmentFactory.findPythonTargetInterpreter(pythonSdk, project).targetEnvironmentRequest
    val (targetEnvironment, targetCommandLine) = createJupyterStartCommandLine(jupyterApp, request, startupProgressIndicator,
                                                                               managedServerConfiguration, settings, project)

    // Each callback forwards to a private method of this class, passing in the values captured
    // here, such as settings, SDK and project.
    val processHandler = JupyterManagedServerProcessHandler(
      targetEnvironment,
      targetCommandLine,
      startupProgressIndicator,
      { handler -> onServerInit(handler, settings, pythonSdk, onServerInit) },
      { handler, _, isDestroyed -> onServerTerminated(handler, project, isDestroyed, onServerTerminated) },
      { exception, handler -> onServerError(exception, project, handler) })

    managedConnectionHandler = processHandler
    // Attached after the handler is stored, so a stop request made from now on can find it.
    ProcessTerminatedListener.attach(processHandler, module.project)

    // onBeforeStartNotify receives the handler on the EDT, after startServer has already returned
    // control from this point.
    launchEdt(JupyterServerExecutionImplInternalStartServerClosure4(onBeforeStartNotify, processHandler))
  }

  override fun stopOrDetach(decision: ProcessCloseConfirmation): Job {
    // Cancelling first makes waiters for the connection fail even when no process exists; a
    // deferred that is already completed is not affected.
    connectionDeferred.cancel()
    managedConnectionHandler?.let {
      // Stopping runs on the IO dispatcher in the application-wide scope, so it outlives the
      // caller's scope; the returned Job lets callers wait for it.
      return NotebookDisposable.forApp.async(Dispatchers.IO, block = JupyterServerExecutionImplStopOrDetachClosure1x1(decision, it))
    }
    // With no handler there is nothing to stop, so the Job is already complete.
    return CompletableDeferred(Unit)
  }


  private fun onServerInit(handler: JupyterManagedServerProcessHandler,
                           settings: JupyterManagedServerConfig,
                           pythonSdk: Sdk,
                           onServerInit: (JupyterConnectionParameters) -> Unit) {
    // Without a URL no parameters can be built; the deferred fails, while the state stays Starting
    // until the process ends.
    val connectUrl = handler.location ?: run {
      val exception = IllegalStateException("Managed Jupyter Server url must not be null")
      setRetrieveConnectionParametersException(exception)
      return
    }
    val path = handler.serverPath?.let { Path.of(it) }
    // A missing or blank token falls back to the configured password; for example, a token of "  "
    // results in settings.password being used.
    val token = handler.token?.takeIf(String::isNotBlank) ?: settings.password
    val httpParameters = JupyterHttpParams(connectUrl, JupyterTokenAuthParams(token), settings.authority, false)
    val connectionParameters = JupyterConnectionParameters(settings.id, httpParameters, path, pythonSdk)
    // The caller's callback receives the parameters before the state changes and before awaiters
    // of the deferred are resumed.
    onServerInit(connectionParameters)

    setJupyterServerStartedState(connectionParameters)
    JupyterPyFeaturesCollector.sdkIsUsedForJupyter(pythonSdk)
    JupyterConnectionsCollector.logManagedServerStart(JupyterManagedStartResult.SUCCESS)
  }

  private fun onServerTerminated(
    handler: JupyterManagedServerProcessHandler,
    project: Project,
    isDestroyed: Boolean,
    onServerTerminated: (Boolean) -> Unit) {
    // Still being Starting here means the process exited before init delivered its parameters,
    // which counts as a failed start.
    if (state is JupyterServerStarting) {
      JupyterConnectionsCollector.logManagedServerStart(JupyterManagedStartResult.PROCESS_STOPPED_ON_START)
      thisLogger().error(
        "Cannot start jupyter server. Process stopped before it was started.\nStderr: \n${handler.collectErrorData()}")
      launchEdt(JupyterServerExecutionImplOnServerTerminatedClosure(project, handler))
    }
    // Runs after every termination, including after a successful start, so the state ends as
    // Finished and the caller learns whether the process was destroyed.
    setExceptionallyStoppedState(handler)
    onServerTerminated(isDestroyed)
  }

  private fun onServerError(
    exception: Exception,
    project: Project,
    handler: JupyterManagedServerProcessHandler) {
    // The state is not changed here; only termination moves it to Finished.
    setRetrieveConnectionParametersException(exception)
    JupyterConnectionsCollector.logManagedServerStart(JupyterManagedStartResult.SERVER_ERROR)
    thisLogger().error("Jupyter server error.", exception)
    launchEdt(JupyterServerExecutionImplOnServerErrorClosure(project, handler))
  }

  /**
   * @return the app used to start the Jupyter server, installing the package if none is found
   */
  private suspend fun detectStartOrInstallJupyter(project: Project, sdk: Sdk): String {
    // Measured around both the check and the install; the finally block logs the time even when
    // installation throws, e.g. 4500 - 1000 = 3500 ms.
    val startTime = System.currentTimeMillis()
    try {
      // Both branches return the same package name; the only difference is whether an install runs
      // first.
      return JupyterPackageUtils.JUPYTER_LAB_PACKAGE.takeIf { JupyterPackageUtils.checkIsJupyterLabInstalled(project, sdk) }
             ?: run {
               state = JupyterServerPackageInstalling
               JupyterPackageUtils.installPackage(project, sdk, JupyterPackageUtils.JUPYTER_LAB_PACKAGE)
               JupyterPackageUtils.JUPYTER_LAB_PACKAGE
             }
    }
    finally {
      JupyterConnectionsCollector.logManagedServerInitTime(System.currentTimeMillis() - startTime)
    }
  }

  /**
   * Falls back to an EmptyProgressIndicator so the process handler always gets a non-null
   * indicator, even when none is active on this thread.
   */
  private fun getProgressIndicator(): ProgressIndicator {
    val progressManager = ProgressManager.getInstance()
    return progressManager.progressIndicator ?: EmptyProgressIndicator()
  }
}
