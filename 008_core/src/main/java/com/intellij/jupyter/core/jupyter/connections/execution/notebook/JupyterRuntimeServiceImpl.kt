/*
 * Keeps, for each notebook file, a deferred runtime state that is either offline settings or a
 * live Jupyter session, plus a deferred teardown for files whose runtime is being cleared.
 * getOrCreateSession first waits for any pending teardown of the file. It then reuses a stored
 * session if one is usable. Otherwise it installs one lazy creation deferred with an atomic map
 * update, so concurrent callers end up awaiting the same creation. Creation picks a configured or
 * managed server, connects, resolves the kernel and launches a session, while clearRuntime removes
 * the entry and starts a teardown that later creations wait on. The synchronous getters block
 * briefly and report only finished, successful results, giving null while work is pending or after
 * it failed.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStartError
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerPackageInstalling
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.executionInfo
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelDoesNotExistsException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelSpecMissingException
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueManager
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterAfterSessionInitHandler
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.executor.kernel.client.JupyterKernelClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.core.ManagedJupyterServerRunner
import com.intellij.jupyter.core.jupyter.connections.fus.JupyterConnectionsCollector
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerUtils
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionLaunchStrategy
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionManager
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.helper.originalVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.coroutines.childScope
import com.intellij.serviceContainer.AlreadyDisposedException
import com.intellij.util.SmartList
import com.intellij.util.lang.CompoundRuntimeException
import com.intellij.util.ui.EDT as EdtThread
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.jetbrains.annotations.Nls

/**
 * One instance exists per project, and because it is a Disposable service, dispose runs when the
 * project's services are torn down.
 */
@Service(Service.Level.PROJECT)
class JupyterRuntimeServiceImpl(internal val project: Project) : JupyterRuntimeService, Disposable {
  /**
   * Keyed by the original file, never the editor's backed file. A deferred that is still running
   * is a creation in progress, and a failed or cancelled one is treated as absent.
   * ConcurrentHashMap makes compute and remove atomic per key.
   */
  private val runtimeSettingsByFile: MutableMap<VirtualFile, Deferred<JupyterNotebookRuntimeSettings>> = ConcurrentHashMap()
  /**
   * A teardown entry is removed on completion only if it is still the same deferred by identity,
   * so a newer teardown for the same file is never dropped by an older one finishing.
   */
  private val destroyingSessionsByFile: MutableMap<VirtualFile, Deferred<Unit>> = ConcurrentHashMap()

  /**
   * Scans every file's entry and skips those still pending, failed or offline. It returns each
   * file whose session has the same sessionId, so several files can map to one session.
   */
  override suspend fun getFilesForSession(session: JupyterSessionData): List<VirtualFile> = withContext(
    Dispatchers.Default) {
    runtimeSettingsByFile.mapNotNull { (file, settings) ->
      val sessionOrNull = getNowIgnoringErrors(settings) as? WithSession
      file.takeIf { sessionOrNull?.session?.sessionId == session.sessionId }
    }
  }

  override fun getKernel(file: BackedNotebookVirtualFile): JupyterKernelSpec? {
    val virtualFile = file.file
    // A live session's kernel spec takes precedence over the one stored in the notebook.
    // getSession may block briefly on the calling thread.
    return getSession(virtualFile)?.kernelSpec ?: file.notebook.kernelSpec
  }

  override fun getAvailableKernels(file: BackedNotebookVirtualFile): List<JupyterKernelSpec> {
    return JupyterServerUtils.getJupyterServer(project, file.file)?.kernels ?: emptyList()
  }

  /**
   * Returns null when the file has no entry, when creation is still running or failed, or when the
   * stored settings are offline.
   */
  override fun getSession(file: VirtualFile): JupyterNotebookSession? {
    val originalVirtualFile = file.originalVirtualFile
    val requestSessionDeferred = runtimeSettingsByFile[originalVirtualFile] ?: return null
    return getSessionIgnoringErrors(requestSessionDeferred)
  }

  override fun getAllSessions(): Collection<JupyterNotebookSession> {
    // Each deferred is read with a blocking call, and pending, failed and offline entries are left
    // out.
    return runtimeSettingsByFile.values.mapNotNull { getSessionIgnoringErrors(it) }
  }

  override suspend fun getOrCreateSession(file: BackedNotebookVirtualFile): JupyterNotebookSession = withContext(
    Dispatchers.Default) {
    // An offline result is turned into an IllegalStateException, so callers of this method never
    // receive null.
    getOrCreateSessionImpl(file) ?: error("No session for $file: it is offline")
  }

  /**
   * Returns null only when the settings that end up in the map are offline. A failure during
   * creation propagates to the caller.
   */
  private suspend fun getOrCreateSessionImpl(file: BackedNotebookVirtualFile): JupyterNotebookSession? {
    val originalVirtualFile = file.originFile

    LOG.debug { "Start getting session for $file" }

    // Must run first, so that a new session is not created while the previous one for this file is
    // still being deleted.
    waitUntilOldSessionDestroyed(originalVirtualFile)

    // Failed or cancelled previous settings are treated as absent
    val existingRuntimeSettingsDeferred = runtimeSettingsByFile[originalVirtualFile]
    // This may suspend until another caller's creation finishes.
    val existingRuntimeSettings = try {
      existingRuntimeSettingsDeferred?.await()
    }
    catch (e: Throwable) {
      null
    }

    // An offline entry is dropped so the creation below can install a fresh deferred in its place.
    if (existingRuntimeSettings is JupyterNotebookOfflineSettings) {
      runtimeSettingsByFile.remove(originalVirtualFile)
    }

    val oldConnectionSettings = existingRuntimeSettings?.connectionSettings
    // Only settings that hold a session are kept for reuse. Offline or absent settings cause the
    // connection config to be looked up again from the settings manager.
    val shouldDropOldConnectionSettings = when (existingRuntimeSettings) {
      is JupyterNotebookOfflineSettings -> true
      is JupyterNotebookSessionSettings -> false
      is ManagedJupyterServerNotebookSessionSettings -> false
      null -> true
    }

    LOG.debug { "Getting session for $file: Old connection settings: $oldConnectionSettings" }

    val initialRuntimeSettings = if (shouldDropOldConnectionSettings) {
      LOG.debug { "Getting session for $file: Old connection settings to be dropped" }
      null
    }
    else {
      existingRuntimeSettings
    }

    val settingsToCreateSession = initialRuntimeSettings?.connectionSettings
                                  ?: JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file.file, project)

    // For a managed server the reuse decision follows its state. While it is starting or
    // installing packages an exception is thrown. Once started, its session is reused. Once
    // finished, stopped or failed to start, no session is reused and a new one is created.
    val (existingSession, kernelName) = when (initialRuntimeSettings) {
      null -> null to null
      is JupyterNotebookOfflineSettings -> null to initialRuntimeSettings.kernelSpec.name
      is JupyterNotebookSessionSettings -> initialRuntimeSettings.session to null
      is ManagedJupyterServerNotebookSessionSettings -> when (initialRuntimeSettings.jupyterServerExecution.state) {
        is JupyterServerStarting, JupyterServerPackageInstalling -> throw IllegalStateException("Jupyter Server is starting")
        is JupyterServerStarted -> initialRuntimeSettings.session to null
        is JupyterServerFinished, is JupyterServerStopped, is JupyterServerStartError -> null to null
      }
    }

    // This short-circuit skips JupyterAfterSessionInitHandler.postSessionInit, which runs only on
    // the creation path below.
    if (existingSession != null) {
      LOG.debug { "Getting session for $file: Returning existing session $existingSession" }
      return existingSession
    }

    // Reached when no reusable session was found; a deferred installed in the map since the settings
    // were read may be another caller's creation in progress, which is reused if it succeeds.
    val oldSettingsDeferred = runtimeSettingsByFile[originalVirtualFile]
    if (oldSettingsDeferred != null && oldSettingsDeferred !== existingRuntimeSettingsDeferred) {
      try {
        // A null result here means the other creation ended offline, and it is returned as is.
        // Only a thrown failure falls through to a new attempt.
        return waitAndGetSession(oldSettingsDeferred, file.file)
      }
      catch (err: Throwable) {
        LOG.debug { "Previous attempt to get session for $file completed with $err, will try to create a new session" }
      }
    }

    // Lazy, so it never runs if another deferred wins the compute below. It lives in the project's
    // notebook scope rather than the caller's, so a caller that stops awaiting does not cancel a
    // creation other callers may share.
    val creationDeferred = NotebookDisposable.forProject(project).async(
      start = CoroutineStart.LAZY,
      block = JupyterRuntimeServiceImplGetOrCreateSessionImplCreationDeferredClosure(this, settingsToCreateSession, file, kernelName),
    )

    // Keeps any deferred that is neither absent nor the failed one seen at the previous step. For
    // example, if the map held failed deferred D and still holds D, it is replaced by
    // creationDeferred. If a third caller already stored E, then E is kept and awaited.
    val runtimeSettingsDeferred = runtimeSettingsByFile.compute(originalVirtualFile) { _, now ->
      if (now != null && now !== oldSettingsDeferred) {
        now  // A session was created by something else in between -- will reuse it.
      }
      else {
        creationDeferred
      }
    }!!
    // Awaiting a lazy deferred starts it, so this is where creationDeferred actually begins
    // running. postSessionInit also runs when the awaited deferred was created by another caller.
    val session = waitAndGetSession(runtimeSettingsDeferred, file.file)
    if (session != null) {
      JupyterAfterSessionInitHandler.postSessionInit(session)
    }
    return session
  }

  override suspend fun recreateSession(file: BackedNotebookVirtualFile): JupyterNotebookSession {
    // Teardown is awaited before creation. getOrCreateSessionImpl would wait for it anyway, but
    // awaiting here also covers the entry's removal.
    clearRuntime(file.file).await()
    val session = getOrCreateSession(file)
    // The warning names the URI of the newly obtained session's server.
    val notification = Notification(
      "Jupyter",
      JupyterBundle.message("notification.title.server.restarted"),
      JupyterBundle.message("notification.content.server.restarted", session.connectionParameters.uri, ApplicationNamesInfo.getInstance().productName),
      NotificationType.WARNING,
    )
    notification.notify(project)
    return session
  }

  /**
   * Suspends until the deferred completes and rethrows its failure. The debug message only reports
   * that the work was started elsewhere.
   */
  private suspend fun waitAndGetSession(
    deferred: Deferred<JupyterNotebookRuntimeSettings>,
    file: VirtualFile,
  ): JupyterNotebookSession? {
    if (deferred.isActive) {
      LOG.debug {
        "A session for $file is already being created by something else, " +
        "will try to reuse it"
      }
    }
    val settings = deferred.await()
    return when (settings) {
      is WithSession -> settings.session
      is JupyterNotebookOfflineSettings -> {
        LOG.warn("Session was not created for $file because it is offline ($settings)")
        null
      }
    }
  }


  /**
   * Waits at most 60_000 ms for the registered teardown.
   */
  private suspend fun waitUntilOldSessionDestroyed(originalVirtualFile: VirtualFile) {
    val destroyingSessionDeferred = destroyingSessionsByFile[originalVirtualFile] ?: return

    LOG.debug {
      "Waiting until an old session for $originalVirtualFile " +
      "(${runtimeSettingsByFile[originalVirtualFile]}) is destroyed"
    }

    try {
      withTimeout(60_000, JupyterRuntimeServiceImplWaitUntilOldSessionDestroyedClosure2x2(destroyingSessionDeferred))
    }
    catch (err: Exception) {
      // On timeout or failure, the teardown entry is removed if it is unchanged, so later calls
      // stop waiting on it.
      LOG.warn("The old session for $originalVirtualFile wasn't properly destroyed. " +
               "Further behaviour is unpredictable.", err)
      destroyingSessionsByFile.compute(originalVirtualFile) { _, current ->
        if (destroyingSessionDeferred === current) null else current
      }
    }
  }

  /**
   * Pairs the resolved kernel spec with an optional session. A null session becomes offline
   * settings that still record the kernel spec.
   */
  private data class JupyterNotebookSessionWithKernelSpec(
    val session: JupyterNotebookSession?,
    val kernelSpec: JupyterKernelSpec,
  ) {
    fun asOfflineOrWithSession(
      connectionSettings: JupyterServerConfig,
      sessionRuntimeSettingFactory: (JupyterServerConfig, JupyterNotebookSession) -> JupyterNotebookRuntimeSettings
    ): JupyterNotebookRuntimeSettings {
      return if (session == null) {
        JupyterNotebookOfflineSettings(connectionSettings, kernelSpec)
      }
      else {
        sessionRuntimeSettingFactory(connectionSettings, session)
      }
    }
  }

  /**
   * Dispatches on the two server config kinds, and each branch returns its own settings type.
   */
  internal suspend fun JupyterServerConfig.createManagedOrConfiguredSession(
    file: BackedNotebookVirtualFile,
    kernelName: String?
  ): JupyterNotebookRuntimeSettings {
    when (this) {
      is JupyterConfiguredServerConfig -> return createConfiguredServerSession(this, file)
      is JupyterManagedServerConfig -> return this.createManagedServerSession(file, kernelName)
    }
  }

  private suspend fun JupyterManagedServerConfig.createManagedServerSession(
    file: BackedNotebookVirtualFile,
    kernelName: String?
  ): JupyterNotebookRuntimeSettings {
    // A null result means no runner could be found for this file and kernel name.
    val managedServer = ManagedJupyterServerRunner.startServer(project, file.file, kernelName, this)

    if (managedServer == null) {
      noManagedServerError(file, kernelName)
    }

    return createManagedServerSession(this, managedServer, file)
  }

  /**
   * Never returns normally. It shows an error notification on the EDT whose action opens the
   * plugin settings, then throws.
   */
  private suspend fun noManagedServerError(file: BackedNotebookVirtualFile, kernelName: String?): Nothing {
    withContext(Dispatchers.EDT) {
      val notification = Notification(
        "Jupyter",
        JupyterBundle.message("notification.server.runner.not.found.title"),
        JupyterBundle.message("notification.server.runner.not.found.content"),
        NotificationType.ERROR
      )

      notification.addAction(NotificationAction.createSimpleExpiring(
        JupyterBundle.message("notification.server.runner.not.found.action.configure")
      ) {
        PluginManagerConfigurable.showPluginConfigurable(project, emptyList())
      })

      notification.notify(project)
    }
    throw RuntimeException("No applicable server runner for file ${file.file} and kernel name '$kernelName'")
  }

  /**
   * The old runtime is fully cleared before the new kernel spec is written. getAndInitKernel then
   * reads the new name from the notebook when the session is recreated.
   */
  override suspend fun switchKernel(file: BackedNotebookVirtualFile, kernelSpec: JupyterKernelSpec) {
    val originalFile = file.originFile

    clearRuntime(originalFile).await()
    file.notebook.kernelSpec = kernelSpec

    // Only checks that connection parameters can be built from the current config. The parameters
    // themselves are not passed on.
    val connectionParameters =
      JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file.originFile, project)
      .getConnectionParameters(project, file.originFile)

    if (connectionParameters == null) {
      throw IllegalStateException("Cannot setup connection params")
    }

    getOrCreateSession(file)
  }

  private suspend fun createConfiguredServerSession(
    currentConnectionSettings: JupyterConfiguredServerConfig,
    virtualFile: BackedNotebookVirtualFile
  ): JupyterNotebookRuntimeSettings {
    // The configured server's settings are converted directly to connection parameters, without
    // starting any process.
    val currentConnectionParameters: JupyterConnectionParameters = currentConnectionSettings.toConnectionParameters()
    val sessionResult = createSession(currentConnectionParameters, virtualFile)
    return sessionResult.asOfflineOrWithSession(currentConnectionSettings) { config, session ->
      JupyterNotebookSessionSettings(config, session)
    }
  }

  /**
   * The listener is attached before waiting for the connection, so a stop, finish or start error
   * clears this file's runtime even while creation is still in progress.
   */
  private suspend fun createManagedServerSession(
    settings: JupyterManagedServerConfig,
    managedServer: JupyterServerExecution,
    virtualFile: BackedNotebookVirtualFile
  ): JupyterNotebookRuntimeSettings {
    managedServer.addStateListener { state ->
      val shouldClearRuntime = when (state) {
        is JupyterServerStopped -> true
        is JupyterServerFinished -> true
        is JupyterServerStarting, JupyterServerPackageInstalling -> false
        is JupyterServerStarted -> false
        is JupyterServerStartError -> true
      }

      if (shouldClearRuntime) {
        // After the project's notebook scope is disposed, no clearing is scheduled.
        val scope = try {
          NotebookDisposable.forProject(project)
        } catch (e: AlreadyDisposedException) {
          null
        }

        if (scope != null) {
          clearRuntimeAsync(scope, virtualFile.file)
        }
      }
    }

    // Suspends until the managed server reports its connection parameters. An ExecutionException
    // is unwrapped so callers see its cause.
    val connectionParameters = try {
      managedServer.connectionDeferred.await()
    }
    catch (e: ExecutionException) {
      throw e.cause ?: e
    }

    val sessionResult = createSession(connectionParameters, virtualFile)
    return sessionResult.asOfflineOrWithSession(settings) { _, session ->
      ManagedJupyterServerNotebookSessionSettings(settings, managedServer, session)
    }
  }

  /**
   * Returns null when no installer handles this kernel name. Otherwise it returns whether the
   * installation succeeded.
   */
  private suspend fun tryToInstallKernel(fileKernelName: String): Boolean? {
    val kernelInstaller = JupyterKernelInstaller.findInstaller(fileKernelName) ?: return null
    return kernelInstaller.install(project)
  }

  /**
   * Connects, requires a Success status, resolves the kernel and launches the session. Both
   * outcomes are logged to the connections collector, and the session list for these parameters is
   * refreshed in every case.
   */
  private suspend fun createSession(
    currentConnectionParameters: JupyterConnectionParameters,
    virtualFile: BackedNotebookVirtualFile,
  ): JupyterNotebookSessionWithKernelSpec {
    return try {
      val server = JupyterServers.getInstance().getServer(currentConnectionParameters)
      val connectionStatus = server.client.connect()
      when (connectionStatus) {
        JupyterConnectionStatus.NotStarted -> throw IllegalStateException(
          "Connection to Jupyter server is not started")
        JupyterConnectionStatus.Disposed -> throw IllegalStateException(
          "Connection to Jupyter server is disposed")
        is JupyterConnectionStatus.Failed -> throw connectionStatus.exception
        is JupyterConnectionStatus.Success -> {}
      }

      val kernelSpec = getAndInitKernel(server, virtualFile)
      val kernelName = kernelSpec.name

      // The last lambda builds the notebook session from the launched session data. The kernel
      // spec is fetched again from the server by name for the session object, while the spec from
      // getAndInitKernel is kept alongside it.
      val sessionResult = JupyterSessionLaunchStrategy.createSession(
        server.client,
        kernelName,
        JupyterRuntimeServiceImplCreateSessionSessionClosure(this, virtualFile, server, kernelSpec),
      ) { sessionData ->
        val actualKernelSpec = server.client.getKernelSpec(kernelName)
        JupyterNotebookSession(
          project = project,
          virtualFile = virtualFile,
          // The kernel's socket is opened through the server's client, for this session's kernel.
          kernelClient = object : JupyterKernelClient {
            override fun createWebSocketClientForKernel(onMessage: (JupyterMessage) -> Unit, onClose: (Int, String, Boolean) -> Unit) =
              server.client.createWebSocketClientForKernel(sessionData.kernelId.id, sessionData.sessionId.id, onMessage, onClose)

            // Disposing this client releases nothing itself.
            override fun dispose() = Unit
          },
          connectionParameters = currentConnectionParameters,
          kernelSpec = actualKernelSpec,
          kernelId = sessionData.kernelId.id,
          sessionId = sessionData.sessionId,
          pathFromRoot = sessionData.path,
          frontEndProducer = {
            val originalVirtualFile = virtualFile.originFile
            JupyterHelper.getJupyterEditorByOriginalVirtualFile(originalVirtualFile)?.let {
              JupyterWebOutputApi.getJupyterWebOutputApi(it)?.getFrontEndApi()
            }
          },
        )
      }

      JupyterConnectionsCollector.logCreateSession(virtualFile.originFile, currentConnectionParameters,
                                                   (connectionStatus as JupyterConnectionStatus.Success).serverVersion, true)
      JupyterNotebookSessionWithKernelSpec(sessionResult, kernelSpec)
    }
    catch (t: Throwable) {
      JupyterConnectionsCollector.logCreateSession(virtualFile.originFile, currentConnectionParameters, null, false)
      throw t
    }
    finally {
      JupyterSessionManager.getInstance(currentConnectionParameters)?.invokeUpdateSessionList()
    }
  }

  /**
   * Example with server default python3 and no server kernel named after the file's kernel K. With
   * no installer for K, python3 is returned and the notebook is left unchanged. If installation
   * fails, a change-kernel notification is shown and python3 is written into the notebook. If it
   * succeeds, the kernels are refreshed and K is returned, or an exception is thrown when K is
   * still missing.
   */
  private suspend fun getAndInitKernel(
    server: JupyterServer,
    virtualFile: BackedNotebookVirtualFile,
  ): JupyterKernelSpec {
    val fileKernelName = virtualFile.notebookOrNull?.kernelSpec?.name
    // A matching server kernel wins before the default kernel is even required.
    val requiredServerKernel = server.kernels?.firstOrNull { it.name == fileKernelName }
    if (requiredServerKernel != null) {
      return requiredServerKernel
    }
    // With no default kernel, this throws even if a kernel could later be installed.
    val serverKernel = server.defaultKernel ?: throw JupyterKernelSpecMissingException(virtualFile)
    if (fileKernelName == null) {
      return serverKernel
    }
    val kernelInitialized = tryToInstallKernel(fileKernelName)
    if (kernelInitialized == true) {
      server.client.updateKernels()
      return server.kernels?.firstOrNull { it.name == fileKernelName } ?: throw JupyterKernelDoesNotExistsException(virtualFile,
                                                                                                                   fileKernelName)
    }
    else if (kernelInitialized == false) {
      JupyterNotification.showChangeKernelNotification(project, fileKernelName, serverKernel.name)
    }
    else {
      return serverKernel
    }
    virtualFile.notebookOrNull?.kernelSpec = serverKernel
    return serverKernel
  }

  override fun getRuntime(file: VirtualFile): JupyterNotebookRuntimeSettings? {
    val requestSessionDeferred = runtimeSettingsByFile[file.originalVirtualFile] ?: return null
    // Blocks the caller with a background progress. It returns null while creation is still
    // running or after it failed.
    return syncGetNowIgnoringErrors(requestSessionDeferred, JupyterBundle.message("progress.title.getting.jupyter.runtime.settings"))
  }

  override fun clearRuntime(file: VirtualFile): Deferred<Unit> {
    return clearRuntimeAsync(NotebookDisposable.forProject(project), file)
  }

  /**
   * Resets the editor's execution info first. An editor without a virtual file gets an already
   * completed result.
   */
  override fun clearRuntime(editor: Editor): Deferred<Unit> {
    editor.executionInfo?.reset()
    val virtualFile = editor.virtualFile
    val done = if (virtualFile != null) clearRuntime(virtualFile) else CompletableDeferred(Unit)
    return done
  }

  /**
   * Queued executions are cancelled and the entry is removed before teardown starts, so no new
   * lookup sees the old settings. A file without an entry returns at once with a completed
   * deferred.
   */
  private fun clearRuntimeAsync(
    scope: CoroutineScope,
    file: VirtualFile,
  ): Deferred<Unit> {
    LOG.debug { "Clearing runtime for $file" }
    BackedNotebookVirtualFile.takeIfBacked(file)?.let { JupyterExecutionQueueManager.getInstance(project).cancelExecutions(it) }

    val originalVirtualFile = file.originalVirtualFile
    val deferred = runtimeSettingsByFile.remove(originalVirtualFile) ?: return CompletableDeferred(Unit)
    val deleteSessionDeferred = scope.async(
      start = CoroutineStart.LAZY,
      block = JupyterRuntimeServiceImplClearRuntimeAsyncDeleteSessionDeferredClosure(deferred, this, file),
    )

    // The identity check means a teardown finishing late cannot remove a newer one registered for
    // the same file.
    deleteSessionDeferred.invokeOnCompletion {
      destroyingSessionsByFile.compute(originalVirtualFile) { _, current ->
        if (deleteSessionDeferred === current) null else current
      }
    }

    // If a teardown is already registered for the file, that existing deferred is started and
    // returned instead of the new one.
    val result = destroyingSessionsByFile.putIfAbsent(originalVirtualFile, deleteSessionDeferred) ?: deleteSessionDeferred
    result.start()
    return result
  }

  /**
   * Clears every tracked file, using a snapshot of the keys because clearRuntimeAsync removes
   * entries while iterating. Teardown runs in GlobalScope, so it is not tied to the project's
   * notebook scope.
   */
  override fun dispose() {
    val errors = runtimeSettingsByFile.keys.toList().fold<VirtualFile, MutableList<Throwable>?>(null) { eachPreviousErrors, eachUnreleasedResourcePath ->
      try {
        clearRuntimeAsync(GlobalScope, eachUnreleasedResourcePath)
        eachPreviousErrors
      }
      catch (eachThrowable: Throwable) {
        (eachPreviousErrors ?: SmartList()).apply { add(eachThrowable) }
      }
    }

    // Failures from individual files are collected so that every file is attempted. They are then
    // thrown together, and nothing is thrown when the list is still null.
    CompoundRuntimeException.throwIfNotEmpty(errors)
  }

  /**
   * Offline settings hold no session, so a completed deferred is returned. Otherwise the deletion
   * runs asynchronously in the project's notebook scope.
   */
  internal fun delete(settings: JupyterNotebookRuntimeSettings): Deferred<Unit> {
    val session = when (settings) {
      is JupyterNotebookOfflineSettings -> null
      is JupyterNotebookRuntimeSettingsWithSession -> settings.session
    } ?: return CompletableDeferred(Unit)
    return NotebookDisposable.forProject(project).async(block = JupyterRuntimeServiceImplDeleteClosure(session, this))
  }

  private fun getSessionIgnoringErrors(requestSessionDeferred: Deferred<JupyterNotebookRuntimeSettings>): JupyterNotebookSession? {
    return (syncGetNowIgnoringErrors(requestSessionDeferred, JupyterBundle.message("progress.title.getting.jupyter.session")) as? WithSession)?.session
  }

  companion object {
    internal val LOG = Logger.getInstance(JupyterRuntimeServiceImpl::class.java)
  }

  private fun <T> syncGetNowIgnoringErrors(requestSessionDeferred: Deferred<T>, progressTitle: @Nls String): T? = runBlockingInNotebookContext(progressTitle) {
    getNowIgnoringErrors(requestSessionDeferred)
  }

  /**
   * Returns null while the deferred is running and swallows any failure. A lazy deferred that has
   * not started yet is not active, so it is awaited here, which starts it.
   */
  private suspend fun <T> getNowIgnoringErrors(requestSessionDeferred: Deferred<T>): T? {
    return if (requestSessionDeferred.isActive) {
      null
    } else try {
      requestSessionDeferred.await()
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Runs the action with a background progress, blocking the current thread; on EDT, in a child of the 'notebook disposable' scope
   */
  private fun <T> runBlockingInNotebookContext(progressTitle: @Nls String, action: suspend CoroutineScope.() -> T): T {
    // The child scope is named after the progress title and is cancelled in the finally block, so
    // nothing launched in it outlives the call.
    val scope = NotebookDisposable.forProject(project).childScope(progressTitle)

    val actionInContext: suspend CoroutineScope.() -> T = {
      withBackgroundProgress(project, progressTitle, JupyterRuntimeServiceImplRunBlockingInNotebookContextActionInContextClosure1x1(action))
    }

    return try {
      // Off the EDT, runBlockingMaybeCancellable is used, which lets the blocking wait respond to
      // cancellation of the surrounding progress.
      if (EdtThread.isCurrentThreadEdt()) {
        runBlocking(scope.coroutineContext, actionInContext)
      } else runBlockingMaybeCancellable(actionInContext)
    } finally {
      scope.cancel()
    }
  }
}
