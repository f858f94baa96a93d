/*
 * Keeps one runtime entry per notebook file for a project and builds a Jupyter session for it on
 * demand. getOrCreateSession runs its work under a coroutine mutex for the notebook's origin file.
 * buildOrReuseSession returns a stored session if there is one. Otherwise it picks a configured
 * server, a kernel session factory or a managed server from the connection settings and stores the
 * result. Offline results are stored too, but they are dropped on the next request, so a later
 * call tries again; clearRuntime and dispose remove entries, and the lifecycle manager handles
 * termination.
 */
package com.intellij.jupyter.core.executor.kernel.session

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.kernel.session.impl.JupyterSessionLifecycleManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterStartHandledException
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.NotebookRuntimeStore
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.core.ManagedJupyterServerRunner
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookOfflineSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettingsWithSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.ManagedJupyterServerNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.WithSession
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped
import com.intellij.jupyter.core.jupyter.connections.session.JupyterNotebookSessionFactory
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.executor.kernel.session.JupyterNotebookSessionFactory as NotebookSessionFactoryExtensions
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.originalVirtualFile
import com.intellij.jupyter.execution.kernel.JupyterNotebookKernelSessionFactory
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.withBackgroundProgress

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException

import kotlin.DeprecationLevel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Service(Service.Level.PROJECT)
class JupyterRuntimeService(internal val project: Project, val coroutineScope: CoroutineScope) : Disposable {
  /**
   * Lookups use the original virtual file (originalVirtualFile or originFile), so a notebook view
   * and its backing file reach one entry. Its values are offline settings or settings that carry a
   * session.
   */
  private val runtimeStore = NotebookRuntimeStore()
  private val lifecycle = JupyterSessionLifecycleManager(project, coroutineScope)
  private val sessionFactory = JupyterNotebookSessionFactory(project)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterRuntimeService = project.service<JupyterRuntimeService>()
  }

  override fun dispose() {
    // The predicate accepts every child, so everything registered under this service is disposed
    // before the stored runtimes are forgotten.
    Disposer.disposeChildren(this) { true }
    runtimeStore.clear()
  }

  /**
   * Matches by session id rather than object identity, so every file whose stored session has that
   * id is returned; offline entries never match.
   */
  fun getFilesForSession(session: JupyterSessionData): List<VirtualFile> {
    return runtimeStore.all()
      .filter { (_, settings) -> settings is WithSession && settings.session.sessionId == session.sessionId }
      .map { it.first }
  }

  /**
   * Gives null both when the file has no entry and when its entry is offline.
   */
  internal fun getSession(file: VirtualFile): JupyterNotebookSession? = runtimeStore.get(file.originalVirtualFile)?.let {
    (it as? WithSession)?.session
  }

  internal fun getSession(file: BackedNotebookVirtualFile): JupyterNotebookSession? = getSession(file.file)

  /**
   * Moves to the default dispatcher and takes the origin file's mutex, so concurrent requests for
   * one notebook run their closure one at a time.
   */
  internal suspend fun getOrCreateSession(file: BackedNotebookVirtualFile): JupyterNotebookSession? = withContext(Dispatchers.Default) {
    withFileLock(file.originFile, JupyterRuntimeServiceGetOrCreateSessionClosure2x1(this@JupyterRuntimeService, file))
  }

  @Suppress("UNUSED")
  fun getRuntimeForConfig(configId: String): List<JupyterNotebookSession> {
    // Entries are matched by connection settings id, and matching entries without a session add
    // nothing to the list.
    return runtimeStore.all()
      .map { it.second }.filter { it.connectionSettings.id == configId }
      .mapNotNull { (it as? WithSession)?.session }
  }


  fun getRuntime(file: VirtualFile): JupyterNotebookRuntimeSettings? {
    return runtimeStore.get(file.originalVirtualFile)
  }

  @Suppress("UNUSED")
  fun getRuntime(file: BackedNotebookVirtualFile): JupyterNotebookRuntimeSettings? {
    return runtimeStore.get(file.file.originalVirtualFile)
  }

  @Deprecated(message = "Use JupyterFileExecutionQueue.getInstance(project, notebookVirtualFile).killExecution() instead", level = DeprecationLevel.WARNING)
  suspend fun clearRuntime(file: VirtualFile): Deferred<Unit>? {
    val originalFile = file.originalVirtualFile
    val notebookVirtualFile = BackedNotebookVirtualFile.takeBackend(file)
    // Listeners are told while the runtime is still in the store; it is removed only afterwards.
    JupyterExecutionListener.sessionWillTerminate(notebookVirtualFile)

    val runtime = runtimeStore.remove(originalFile)
    fileLocks.remove(file)

    // The store entry is gone at once, and the lifecycle manager receives the removed runtime,
    // which is null when nothing was stored. Any deferred it returns is passed on.
    return lifecycle.clearRuntime(originalFile, runtime)
  }

  /**
   * Holds one mutex per file, created on first use and dropped by clearRuntime. A kotlinx Mutex is
   * not reentrant, so code that already holds a file's lock must not call withFileLock for that
   * file again.
   */
  private val fileLocks = ConcurrentHashMap<VirtualFile, Mutex>()

  internal suspend fun buildOrReuseSession(file: BackedNotebookVirtualFile): JupyterNotebookSession? {
    val originFile = file.originFile
    thisLogger().debug { "Get or create session for $file" }

    // Called before the store is read, so any waiting the lifecycle manager does for this file
    // finishes before a session is reused or built.
    lifecycle.ensurePreviousSessionTerminated(originFile)

    // An offline entry is removed and treated as absent, so every request after an offline start
    // tries a real connection again.
    val cachedRuntime = runtimeStore.get(originFile)?.let {
      if (it is JupyterNotebookOfflineSettings) {
        runtimeStore.remove(originFile)
      }

      it.takeIf { it !is JupyterNotebookOfflineSettings }
    }

    val oldSession = (cachedRuntime as? WithSession)?.session
    if (oldSession != null) {
      return oldSession
    }


    // Settings from a stored entry without a session take precedence over the file's configured or
    // default connection settings.
    val connectionSettings = cachedRuntime?.connectionSettings
                             ?: JupyterConnectionSettingsManager.getInstance()
                               .getConfigForVirtualFileOrDefault(file.file, project)

    val settings = try {
      when (connectionSettings) {
        is JupyterConfiguredServerConfig -> createConfiguredServerSession(connectionSettings, file)
        // Where a registered notebookSessionFactory of a kernel of its own (no server) supports the file (its check decides, for
        // each mode), the session is that factory's; otherwise it is on the managed server.
        is JupyterManagedServerConfig -> {
          // The first supporting factory in extension order wins.
          val factory = NotebookSessionFactoryExtensions.EP_NAME.extensionList
            .firstOrNull { it is JupyterNotebookKernelSessionFactory && it.checkIsSupported(file, project) }
          if (factory != null) JupyterNotebookSessionSettings(connectionSettings, NotebookSessionFactoryExtensions.buildSession(project, file, factory))
          else createManagedServerSession(connectionSettings, file)
        }
      }
    }
    catch (e: Throwable) {
      // Any failure first kills the file's execution. Only JupyterStartHandledException turns into
      // a null result, and every other throwable, cancellation included, is rethrown.
      JupyterExecutionManager.getInstance(project, file).killExecution()
      when (e) {
        is JupyterStartHandledException -> return null
        else -> throw e
      }
    }

    // Whatever putIfAbsent returns is cast, so offline settings are stored while the caller gets
    // null.
    val newSession = runtimeStore.putIfAbsent(originFile, settings) as? JupyterNotebookRuntimeSettingsWithSession

    newSession?.session?.let {
      // Ties the session's disposal to the file, and listeners hear of the session only after it
      // is stored.
      file.registryDispose(it)
      JupyterExecutionListener.sessionCreated(it)
    }

    return newSession?.session
  }


  private suspend fun createConfiguredServerSession(
    settings: JupyterConfiguredServerConfig,
    file: BackedNotebookVirtualFile
  ): JupyterNotebookRuntimeSettings {
    val connectionParameters = settings.toConnectionParameters()

    // asOfflineOrWithSession decides between offline settings and a session; only in the session
    // case does the lambda wrap it with the configured settings.
    return sessionFactory
      .createWithKernelSpec(file, connectionParameters)
      .asOfflineOrWithSession(settings) { _settings, session ->
        JupyterNotebookSessionSettings(_settings, session)
      }
  }

  private suspend fun createManagedServerSession(
    settings: JupyterManagedServerConfig,
    file: BackedNotebookVirtualFile
  ): JupyterNotebookRuntimeSettings {
    // Uses "default" when the notebook has no kernel spec. The offline fallback below still needs
    // a spec, so a spec-less notebook whose server does not start ends in an
    // IllegalStateException.
    val kernelName = file.notebook.kernelSpec?.name ?: "default"
    // The server starts under a background progress indicator, and a null server sends the
    // notebook into offline mode.
    val server = withBackgroundProgress(project, JupyterBundle.message("jupyter.server.starting.notification")) {
      ManagedJupyterServerRunner.startServer(project, file.file, kernelName, settings)
    } ?: run {
      val kernelSpec = file.notebook.kernelSpec
                       ?: throw IllegalStateException("Kernel spec is required for offline mode and is missing")
      return JupyterNotebookOfflineSettings(settings, kernelSpec)
    }

    // When the server stops or finishes, the closure is launched in the background with this
    // service and the file; other states are ignored.
    server.addStateListener {
      when (it) {
        is JupyterServerStopped, is JupyterServerFinished -> launchBackground(JupyterRuntimeServiceCreateManagedServerSessionClosure2x1(this, file))
        else -> Unit
      }
    }

    val parameters = try {
      server.connectionDeferred.await()
    }
    catch (e: ExecutionException) {
      // Unwraps the ExecutionException, so a JupyterStartHandledException wrapped inside reaches
      // the check in buildOrReuseSession as itself and yields a null session.
      throw e.cause ?: e
    }

    // The stored settings keep the server next to the session when a session is created.
    return sessionFactory.createWithKernelSpec(file, parameters)
      .asOfflineOrWithSession(settings) { _, session -> ManagedJupyterServerNotebookSessionSettings(settings, server, session) }
  }

  private suspend fun <T> withFileLock(file: VirtualFile, block: suspend () -> T): T {
    // computeIfAbsent creates the mutex atomically, so concurrent first callers for a file share
    // one lock.
    val lock = fileLocks.computeIfAbsent(file) { Mutex() }
    return lock.withLock {
      block()
    }
  }
}
