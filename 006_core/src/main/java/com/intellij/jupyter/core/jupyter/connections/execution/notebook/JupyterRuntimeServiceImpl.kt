/*
 * Keeps one notebook runtime per original file of a project and manages its creation and teardown.
 * Each file maps to a Deferred for its runtime settings: offline settings carrying a kernel spec,
 * or settings holding a live session on a configured or managed Jupyter server. getOrCreateSession
 * first waits for any teardown recorded in destroyingSessionsByFile. It then reuses a completed
 * healthy session, joins a competing attempt, or installs a lazy creation Deferred through
 * ConcurrentHashMap.compute so that concurrent callers share one attempt. clearRuntime removes the
 * entry, cancels queued executions and starts a tracked deletion job that later creations wait
 * for.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.getExecutionInfo
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.fus.JupyterFusServerConnectionResult
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelDoesNotExistsException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelSpecMissingException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterResolvableException
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueManager
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterRestClient
import com.intellij.jupyter.core.jupyter.connections.execution.NotebookPathProvider
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterAfterSessionInitHandler
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionImpl
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterSessionData
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterSessionLaunchStrategy
import com.intellij.jupyter.core.jupyter.connections.execution.core.ManagedJupyterServerRunner
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.helper.getOriginalVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerState
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStateListener
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStopped
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.application.EDT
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

/**
 * Project-level runtime service; as a Disposable it clears the runtime of every file still in the
 * map when disposed.
 */
class JupyterRuntimeServiceImpl(internal val project: Project) : JupyterRuntimeService, Disposable {

  /**
   * Keyed by original virtual files, never by backed wrappers. Values are Deferreds, so a file
   * whose setup is still running has an entry before its settings exist. Only clearRuntime removes
   * entries; getOrCreateSessionImpl replaces them atomically through compute.
   */
  internal val runtimeSettingsByFile: MutableMap<VirtualFile, Deferred<JupyterNotebookRuntimeSettings>> = ConcurrentHashMap()

  /**
   * Files for which an old session is being destroyed (in other words, [runtimeSettingsByFile] is unavailable for these files).
   */
  private val destroyingSessionsByFile: MutableMap<VirtualFile, Deferred<Unit>> = ConcurrentHashMap()

  /**
   * Returns null when the file has no entry, when creation is still running or has failed, or when
   * the stored settings are offline and carry no session.
   */
  override fun getSession(file: VirtualFile): JupyterNotebookSession? {
    val deferred = runtimeSettingsByFile[getOriginalVirtualFile(file)] ?: return null
    return getSessionIgnoringErrors(deferred)
  }

  /**
   * Applies the same filtering to every entry; each lookup may block the caller briefly through
   * runBlockingInNotebookContext.
   */
  override fun getAllSessions(): Collection<JupyterNotebookSession> = runtimeSettingsByFile.values.mapNotNull(::getSessionIgnoringErrors)

  /**
   * Moves the work, including the ping and the server calls, onto Dispatchers.Default instead of
   * the caller's dispatcher.
   */
  override suspend fun getOrCreateSession(file: BackedNotebookVirtualFile): JupyterNotebookSession = withContext(Dispatchers.Default) {
    getOrCreateSessionImpl(file)
  }

  private suspend fun getOrCreateSessionImpl(file: BackedNotebookVirtualFile): JupyterNotebookSession {
    val originalVirtualFile = file.originFile
    LOG.debug { "Start getting session for $file" }
    // Must come first: while clearRuntime tears down a session the file has no map entry, and
    // without this wait a new session could be started while the old one is still being deleted.
    waitUntilOldSessionDestroyed(originalVirtualFile)

    val settingsDeferred = runtimeSettingsByFile[originalVirtualFile]
    // A failed or cancelled earlier attempt becomes null here, so the code below falls back to
    // guessed connection settings.
    val settings: JupyterNotebookRuntimeSettings? = runCatching { settingsDeferred?.await() }.getOrNull()
    val connectionSettings = settings?.connectionSettings

    var dropConnection = false
    // Only local configured servers are probed for liveness; remote configured servers and managed
    // servers keep their stored settings at this point.
    if (connectionSettings is ConfiguredServerJupyterModuleConnectionSettings && connectionSettings.isLocal) {
      val connectionParameters = connectionSettings.getConnectionParameters(this@JupyterRuntimeServiceImpl.project, file.file)
      if (connectionParameters != null) {
        // Authentication handling is switched off just around the ping and switched back on right
        // after it.
        connectionParameters.authHandler.isDisabled = true
        val alive = JupyterRestClient(connectionParameters).ping()
        dropConnection = !alive
        connectionParameters.authHandler.isDisabled = false
      }
      else {
        // No connection parameters could be obtained for the file, so the stored connection is
        // treated as unusable and dropped.
        dropConnection = true
      }
    }
    LOG.debug { "Getting session for $file: Old connection settings: $connectionSettings" }
    val initialRuntimeSettings: JupyterNotebookRuntimeSettings? = if (dropConnection) {
      LOG.debug { "Getting session for $file: Old connection settings to be dropped" }
      null
    }
    else {
      settings
    }


    // When the old settings were dropped or never existed, connection settings are guessed for the
    // file instead.
    val settingsToCreateSession = initialRuntimeSettings?.connectionSettings
                                  ?: JupyterConnectionParametersSettings.getInstance(project).guessConnectionSettings(project, file.file)
    // Offline settings only contribute a kernel name for a fresh session; for example, an offline
    // spec named "python3" yields (null, "python3"). Plain session settings are reused as they
    // are. Managed settings are reused only while the server is Started; Starting throws, and
    // Finished or Stopped lead to a new session.
    val (existingSession, kernelName) = when (initialRuntimeSettings) {
      null -> null to null
      is JupyterNotebookOfflineSettings -> null to initialRuntimeSettings.kernelSpec.name
      is JupyterNotebookSessionSettings -> initialRuntimeSettings.session to null
      is ManagedJupyterServerNotebookSessionSettings -> when (initialRuntimeSettings.jupyterServerExecution.state) {
        is JupyterServerStarting -> error("Jupyter Server is starting")
        is JupyterServerStarted -> initialRuntimeSettings.session to null
        is JupyterServerFinished,
        is JupyterServerStopped -> null to null
      }
    }

    if (existingSession != null) {
      LOG.debug { "Getting session for $file: Returning existing session $existingSession" }
      return existingSession
    }

    // Read the map again: another caller may have installed its own attempt after the settings
    // were first read at the top.
    val oldSettingsDeferred = runtimeSettingsByFile[originalVirtualFile]
    // Reached when a reusable session was not found in the settings (for example, a dropped
    // connection or a stopped managed server). Try awaiting an attempt installed since the settings
    // were read first. Only if it fails does the code fall through to creating a new session.
    if (oldSettingsDeferred != null && oldSettingsDeferred !== settingsDeferred) {
      try {
        return waitAndGetSession(oldSettingsDeferred, file.file)
      }
      catch (e: Throwable) {
        LOG.debug { "Previous attempt to get session for $file completed with $e, will try to create a new session" }
      }
    }

    // Started lazily so that nothing runs unless compute below installs this Deferred; awaiting it
    // in waitAndGetSession is what starts it.
    val creationDeferred = NotebookDisposable.forProject(project).async(
      start = CoroutineStart.LAZY,
      block = JupyterRuntimeServiceImplGetOrCreateSessionImplCreationDeferredClosure(
        this@JupyterRuntimeServiceImpl,
        settingsToCreateSession,
        file,
        kernelName
      )
    )
    // Atomically installs the new attempt only when there is no entry or the entry is still the
    // stale one read above. Otherwise the other caller's Deferred is kept and awaited, so two
    // callers never create two sessions for the same file.
    val replacedDeferred = runtimeSettingsByFile.compute(originalVirtualFile) { _, old ->
      if (old == null || old == oldSettingsDeferred) creationDeferred else old
    }!!
    val session = waitAndGetSession(replacedDeferred, file.file)
    // Post-initialisation runs only on this creation path; sessions returned early as existing or
    // joined attempts skip it.
    JupyterAfterSessionInitHandler.postSessionInit(session)
    return session
  }

  /**
   * Waits for the old session's deletion to finish completely before creating a new one, then
   * warns the user with the new server's URI.
   */
  override suspend fun recreateSession(file: BackedNotebookVirtualFile): JupyterNotebookSession {
    clearRuntime(file.file).await()
    val newSession = getOrCreateSession(file)
    Notification("Jupyter", JupyterBundle.message("notification.title.server.restarted"),
                 JupyterBundle.message("notification.content.server.restarted", newSession.jupyterServer.connectionParameters.location.uri,
                                       ApplicationNamesInfo.getInstance().productName),
                 NotificationType.WARNING).notify(project)
    return newSession
  }

  /**
   * Rethrows whatever failure the Deferred completed with. Offline settings count as an error here
   * because every caller needs a live session.
   */
  private suspend fun waitAndGetSession(deferred: Deferred<JupyterNotebookRuntimeSettings>,
                                        file: VirtualFile): JupyterNotebookSession {
    if (deferred.isActive) {
      LOG.debug { "A session for $file is already being created by something else, will try to reuse it" }
    }
    return when (val settings = deferred.await()) {
      is WithSession -> settings.session
      is JupyterNotebookOfflineSettings -> error("Unexpected settings for $file: $settings")
    }
  }

  /**
   * Waits at most 60000 ms for the registered deletion job. On timeout or failure it logs a
   * warning and removes the entry only if it is still the same job, so a deletion registered
   * meanwhile is kept.
   */
  internal suspend fun waitUntilOldSessionDestroyed(originalVirtualFile: VirtualFile) {
    val oldSessionDeleted = destroyingSessionsByFile[originalVirtualFile] ?: return
    LOG.debug { "Waiting until an old session for $originalVirtualFile (${runtimeSettingsByFile[originalVirtualFile]}) is destroyed" }
    try {
      withTimeout(60000L, JupyterRuntimeServiceImplWaitUntilOldSessionDestroyedClosure2x2(oldSessionDeleted))
    }
    catch (err: Exception) {
      LOG.warn("The old session for $originalVirtualFile wasn't properly destroyed. Further behaviour is unpredictable.", err)
      destroyingSessionsByFile.compute(originalVirtualFile) { _, old -> if (oldSessionDeleted == old) null else old }
    }
  }


  /**
   * Dispatches on the kind of connection settings and reports OK or ERROR to the feature usage
   * collector. Failures whose cause is a JupyterResolvableException with shouldNotLogAsFailed set
   * are not reported as errors, but they are still rethrown.
   */
  internal suspend fun JupyterModuleConnectionSettings.createManagedOrConfiguredSession(
    file: BackedNotebookVirtualFile,
    kernelName: String?,
  ): Pair<JupyterNotebookRuntimeSettings, JupyterNotebookSession> {
    val isManaged = this is ManagedServerJupyterModuleConnectionSettings
    try {
      val sessionSettings: JupyterNotebookRuntimeSettings = when (this) {
        is ConfiguredServerJupyterModuleConnectionSettings -> createConfiguredServerSession(this, file)
        is ManagedServerJupyterModuleConnectionSettings -> createManagedServerSession(this, file, kernelName)
      }
      JupyterFeaturesCollector.onServerStartResult(isManaged, JupyterFusServerConnectionResult.OK)
      return sessionSettings to (sessionSettings as WithSession).session
    }
    catch (t: Throwable) {
      if ((t.cause as? JupyterResolvableException)?.shouldNotLogAsFailed != true) {
        JupyterFeaturesCollector.onServerStartResult(isManaged, JupyterFusServerConnectionResult.ERROR)
      }
      throw t
    }
  }

  /**
   * startServer returns null when no runner applies to the file and kernel; that case notifies the
   * user and throws.
   */
  private suspend fun createManagedServerSession(
    settings: ManagedServerJupyterModuleConnectionSettings,
    file: BackedNotebookVirtualFile,
    kernelName: String?,
  ): ManagedJupyterServerNotebookSessionSettings {
    val managedServer = ManagedJupyterServerRunner.startServer(project, file.file, kernelName, settings)
                        ?: return noManagedServerError(file, kernelName)
    return createManagedServerSession(settings, managedServer, file, kernelName)
  }


  /**
   * Declared as Nothing: it always throws, after showing an error notification on the EDT.
   */
  private suspend fun noManagedServerError(file: BackedNotebookVirtualFile, kernelName: String?): Nothing {
    withContext(Dispatchers.EDT) {
      Notification("Jupyter",
                   JupyterBundle.message("notification.server.runner.not.found.title"),
                   JupyterBundle.message("notification.server.runner.not.found.content"),
                   NotificationType.ERROR).also {
        it.addAction(
          NotificationAction.createSimpleExpiring(
            JupyterBundle.message("notification.server.runner.not.found.action.configure")) {
            // The notification action opens the plugin settings so the user can install a suitable
            // runner.
            PluginManagerConfigurable.showPluginConfigurable(project, emptyList())
          })
      }.notify(project)
    }
    throw RuntimeException("No applicable server runner for file ${file.file} and kernel name '$kernelName'")
  }

  /**
   * Blocks the caller behind a background progress titled for kernel switching until the switch
   * closure finishes.
   */
  override fun switchKernel(file: VirtualFile, kernelSpec: JupyterKernelSpec) {
    runBlockingInNotebookContext(JupyterBundle.message("progress.title.switching.jupyter.kernel"),
                                 JupyterRuntimeServiceImplSwitchKernelClosure(file, this, kernelSpec))
  }

  /**
   * With a null requiredKernelName, addKernelName falls back to the notebook's own kernel spec
   * name.
   */
  private suspend fun createConfiguredServerSession(
    currentConnectionSettings: ConfiguredServerJupyterModuleConnectionSettings,
    virtualFile: BackedNotebookVirtualFile,
    requiredKernelName: String? = null,
  ): JupyterNotebookSessionSettings {
    val currentConnectionParameters = currentConnectionSettings.getOrCreateConnectionParameters().addKernelName(
      requiredKernelName,
      virtualFile)
    val session = currentConnectionParameters.createSession(virtualFile)
    return JupyterNotebookSessionSettings(currentConnectionSettings, session)
  }

  private suspend fun createManagedServerSession(
    settings: ManagedServerJupyterModuleConnectionSettings,
    managedServer: JupyterServerExecution,
    virtualFile: BackedNotebookVirtualFile,
    requiredKernelName: String? = null,
  ): ManagedJupyterServerNotebookSessionSettings {
    // Once the managed server reaches Finished or Stopped, the file's runtime is cleared so the
    // next request starts a fresh server. If the project's notebook scope is already disposed,
    // forProject throws AlreadyDisposedException and nothing is cleared.
    managedServer.addStateListener(object : JupyterServerStateListener {
      override fun stateChanged(newState: JupyterServerState) {
        val shouldClearRuntime = when (newState) {
          is JupyterServerStarted, is JupyterServerStarting -> false
          is JupyterServerFinished, is JupyterServerStopped -> true
        }
        if (shouldClearRuntime) {
          val scope = try {
            NotebookDisposable.forProject(project)
          }
          catch (err: AlreadyDisposedException) {
            null
          }
          if (scope != null) {
            clearRuntime(scope, virtualFile.file)
          }
        }
      }
    })

    // Waits for the managed server to publish its connection parameters before any session is
    // created on it.
    val currentConnectionParameters: JupyterConnectionParameters = try {
      val connectionDeferred = managedServer.connectionDeferred
      connectionDeferred.await().addKernelName(
        requiredKernelName, virtualFile)
    }
    catch (e: ExecutionException) {
      // Unwraps ExecutionException so callers see the underlying failure rather than the wrapper.
      throw e.cause ?: e
    }
    val session = currentConnectionParameters.createSession(virtualFile)
    return ManagedJupyterServerNotebookSessionSettings(settings, managedServer, session)
  }

  /**
   * Mutates the receiver's kernelName in place and returns the same instance for chaining.
   */
  private fun JupyterConnectionParameters.addKernelName(requiredKernelName: String?,
                                                        virtualFile: BackedNotebookVirtualFile): JupyterConnectionParameters = apply {
    kernelName = requiredKernelName ?: chooseKernelName(virtualFile.notebook)
  }

  /**
   * The kernel name is resolved in order: the explicit kernelName, then the client's default spec,
   * then the spec lookup with the server's default spec as fallback. For example, if the notebook
   * asks for "ir" and the server only offers default "python3", the session uses python3. The
   * notebook's kernelSpec is then overwritten and an EDT step receives the original name.
   */
  private suspend fun JupyterConnectionParameters.createSession(virtualFile: BackedNotebookVirtualFile): JupyterNotebookSession {
    val server = JupyterServers.getInstance().getServer(this)
    // Refreshes the server's kernel specs so the lookup below uses the list fetched from the
    // server.
    server.updateKernelSpecs()
    val kernelSpecFromServer = kernelName ?: server.client.defaultKernelSpec ?: throw JupyterKernelSpecMissingException(virtualFile)
    val kernelSpecObj = server.kernelSpecs?.firstOrNull { it.name == kernelSpecFromServer }
                        ?: server.defaultKernelSpec
                        ?: throw JupyterKernelDoesNotExistsException(virtualFile, kernelSpecFromServer)

    if (kernelName != kernelSpecObj.name) {
      val originalKernelName = virtualFile.notebook.kernelSpec?.displayName ?: kernelName
      kernelName = kernelSpecObj.name
      virtualFile.notebook.kernelSpec = kernelSpecObj
      withContext(Dispatchers.EDT,
                  JupyterRuntimeServiceImplCreateSessionClosure2(originalKernelName, kernelSpecObj, this@JupyterRuntimeServiceImpl))
    }

    // The launch strategy receives two lambdas. The first creates the server-side session at the
    // notebook path computed for this file, server and kernel. The second wraps the returned ids
    // and path into a JupyterNotebookSessionImpl. A null result becomes an error.
    val session = JupyterSessionLaunchStrategy.createSession(
      server.client,
      kernelSpecObj.name,
      {
        val notebookPath = NotebookPathProvider.calculateNotebookPath(this@JupyterRuntimeServiceImpl.project, virtualFile.originFile,
                                                                      server, kernelSpecObj.name)
        createSession(this@JupyterRuntimeServiceImpl.project, kernelSpecObj.name, notebookPath)
      },
      { sessionData: JupyterSessionData ->
        JupyterNotebookSessionImpl(
          this@JupyterRuntimeServiceImpl.project,
          virtualFile,
          JupyterServers.getInstance().getServer(this),
          kernelSpecObj.name,
          sessionData.kernelId,
          sessionData.sessionId,
          sessionData.path,
          {
            // The front-end API is looked up from the editor open for the original file each time
            // it is needed; it is null when no such editor exists.
            JupyterHelper.getJupyterEditorByOriginalVirtualFile(virtualFile.originFile)?.let { editor ->
              JupyterWebOutputApi.getJupyterWebOutputApi(editor)?.frontEndApi
            }
          },
        )
      })
    return session ?: error("Unable to create Jupyter Notebook session")
  }

  /**
   * Returns null for a missing entry, an unfinished attempt or a failed attempt, never throwing
   * the stored failure.
   */
  override fun getRuntime(file: VirtualFile): JupyterNotebookRuntimeSettings? {
    val deferred = runtimeSettingsByFile[getOriginalVirtualFile(file)] ?: return null
    return deferred.syncGetNowIgnoringErrors(JupyterBundle.message("progress.title.getting.jupyter.runtime.settings"))
  }

  override fun clearRuntime(file: VirtualFile): Deferred<Unit> = clearRuntime(NotebookDisposable.forProject(project), file)

  /**
   * Resets the editor's execution info first; an editor with no virtual file gets an already
   * completed Deferred.
   */
  override fun clearRuntime(editor: Editor): Deferred<Unit> {
    editor.getExecutionInfo()?.reset()
    return editor.virtualFile?.let {
      clearRuntime(it)
    } ?: CompletableDeferred(Unit)
  }

  /**
   * Steps run in order: queued executions are cancelled, the entry is removed so that new lookups
   * no longer see the old settings, and then a lazy deletion job is created in the given scope. If
   * a deletion is already registered for the file, that existing job is returned and started
   * instead of the new one.
   */
  private fun clearRuntime(scope: CoroutineScope, file: VirtualFile): Deferred<Unit> {
    LOG.debug { "Clearing runtime for $file" }
    BackedNotebookVirtualFile.takeOrFind(file)
      ?.let { backedFile -> JupyterExecutionQueueManager.getInstance(project).cancelExecutions(backedFile) }

    val originalVirtualFile = getOriginalVirtualFile(file)
    val sessionDeferred = runtimeSettingsByFile.remove(originalVirtualFile)
                          ?: return CompletableDeferred(Unit)

    val deleteSessionDeferred = scope.async(
      start = CoroutineStart.LAZY,
      block = JupyterRuntimeServiceImplClearRuntimeDeleteSessionDeferredClosure(
        sessionDeferred,
        this@JupyterRuntimeServiceImpl,
        file)
    ).apply {
      // The completion hook removes the registry entry only if it still points at this job.
      invokeOnCompletion { destroyingSessionsByFile.compute(originalVirtualFile) { _, old -> if (this == old) null else old } }
    }
    // Started only after registration, so the completion hook can never run before the entry
    // exists and leave a stale one behind.
    return (destroyingSessionsByFile.putIfAbsent(originalVirtualFile, deleteSessionDeferred) ?: deleteSessionDeferred).apply { start() }
  }

  /**
   * Uses GlobalScope rather than the project's notebook scope, and collects the errors so that one
   * failing file does not stop the rest. The returned Deferreds are not awaited here.
   */
  override fun dispose() {
    var errors: MutableList<Throwable>? = null
    for (file in runtimeSettingsByFile.keys.toList()) {
      try {
        clearRuntime(GlobalScope, file)
      }
      catch (e: Throwable) {
        errors = if (errors == null) SmartList() else errors
        errors.add(e)
      }
    }
    CompoundRuntimeException.throwIfNotEmpty(errors)
  }

  /**
   * Offline settings hold nothing to delete. For the other kinds, session deletion is launched
   * eagerly in the project's notebook scope.
   */
  internal fun JupyterNotebookRuntimeSettings.delete(): Deferred<Unit> {
    val session = when (this) {
      is JupyterNotebookOfflineSettings -> return CompletableDeferred(Unit)
      is JupyterNotebookSessionSettings -> this.session
      is ManagedJupyterServerNotebookSessionSettings -> this.session
    }
    return NotebookDisposable.forProject(project).async(block = JupyterRuntimeServiceImplDeleteClosure(session, this@JupyterRuntimeServiceImpl))
  }

  /**
   * Like getNowIgnoringErrors, but also maps offline settings to null.
   */
  private fun getSessionIgnoringErrors(deferred: Deferred<JupyterNotebookRuntimeSettings>): JupyterNotebookSession? =
    deferred.syncGetNowIgnoringErrors(JupyterBundle.message("progress.title.getting.jupyter.session"))?.let {
      (it as? WithSession)?.session
    }

  private fun <T : Any> Deferred<T>.syncGetNowIgnoringErrors(progressTitle: String): T? =
    runBlockingInNotebookContext(progressTitle) {
      getNowIgnoringErrors()
    }

  /**
   * Returns null while the Deferred is active. Otherwise it awaits the Deferred, so a stored value
   * is returned and a failure or cancellation becomes null.
   */
  private suspend fun <T> Deferred<T>.getNowIgnoringErrors(): T? = if (isActive) null else runCatching { await() }.getOrNull()

  private fun chooseKernelName(notebook: JupyterNotebook): String? = notebook.kernelSpec?.name

  /**
   * Runs the action under a background progress inside a child scope of the project's notebook
   * scope. On the EDT it uses runBlocking with that scope's context, so cancelling the notebook
   * scope cancels the action. Elsewhere runBlockingMaybeCancellable follows the caller's
   * cancellation. The child scope is always cancelled afterwards.
   */
  private fun <R> runBlockingInNotebookContext(progressTitle: String, action: suspend CoroutineScope.() -> R): R {
    val coroutineScope = NotebookDisposable.forProject(project).childScope(progressTitle)
    val actionInContext: suspend CoroutineScope.() -> R = {
      withBackgroundProgress(project, progressTitle, JupyterRuntimeServiceImplRunBlockingInNotebookContextActionInContextClosure1x1(action))
    }
    // the EDT must not be blocked cancellably, so a plain runBlocking is used there
    return try {
      if (com.intellij.util.ui.EDT.isCurrentThreadEdt()) {
        runBlocking(coroutineScope.coroutineContext, actionInContext)
      }
      else {
        runBlockingMaybeCancellable(actionInContext)
      }
    }
    finally {
      coroutineScope.cancel()
    }
  }

  companion object {

    /**
     * Shared logger; the lazy debug calls build their messages only when debug logging is enabled.
     */
    internal val LOG = Logger.getInstance(JupyterRuntimeServiceImpl::class.java)
  }

}
