/*
 * Keeps a cached list of Jupyter sessions for one server and links those sessions to editor files.
 * At construction it subscribes to connection-status events, and matching events are handled on a
 * child coroutine scope. A successful connection starts a loop that periodically calls
 * updateSessions, while a failed, not-started or disposed connection cancels that loop.
 * updateSessions replaces the cached list and notifies listeners of removed sessions as STOPPED
 * and added ones as STARTED. File lookups match session paths against remote virtual files, the
 * server's root path, or the files that each open project's runtime service links to a session.
 */
package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.codeWithMe.ClientId
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.client.JupyterClientImpl
import com.intellij.jupyter.core.jupyter.connections.client.JupyterConnectionEvents
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerEx
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.util.coroutines.childScope
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JupyterSessionManager(val server: JupyterServerEx) : Disposable {

  private val client = server.client as JupyterClientImpl
  /**
   * Replaced as a whole by updateSessions and never changed in place, so a reader holds a stable
   * snapshot; it starts empty.
   */
  var sessions: List<JupyterSessionData> = emptyList()
    private set

  /**
   * A child of the application-wide JupyterCoroutine scope, so cancelling it in dispose stops the
   * poll loop and pending status handlers without touching the parent; construction throws if the
   * service is absent.
   */
  private val scope = (ApplicationManager.getApplication()
                         .getService(JupyterCoroutine::class.java)
                       ?: throw RuntimeException("Cannot find service ${JupyterCoroutine::class.java.name} (classloader=${JupyterCoroutine::class.java.classLoader}, client=${ClientId.currentOrNull})"))
    .coroutineScope
    .childScope("$client sessions checker")

  init {
    // The subscription is tied to this manager as its disposable, so it ends on dispose; events
    // for other connections return early.
    JupyterConnectionEvents.subscribeOnConnectionStatusChange(this, object : JupyterConnectionEvents {
      override fun connectionStatusChanged(connectionParameters: JupyterConnectionParameters, newStatus: JupyterConnectionStatus) {
        if (client.connectionParameters != connectionParameters) return
        scope.launch(block = JupyterSessionManagerConnectionStatusChangedClosure1x1(this@JupyterSessionManager, newStatus))
        super.connectionStatusChanged(connectionParameters, newStatus)
      }
    })
  }

  override fun dispose() {
    clearSessions()
    scope.cancel()
  }

  /**
   * Handle of the running poll loop, or null when no loop has been started or it was cleared.
   */
  private var asyncTask: Deferred<Unit>? = null

  // Refreshes the session list periodically until the task is cancelled
  fun invokeUpdateSessionList() {
    // Cancelling the previous loop first means a repeated Success status restarts polling instead
    // of adding a second loop.
    asyncTask?.cancel()

    asyncTask = scope.async {
      while (true) {
        // The delay comes before the first refresh, so sessions update one interval after start;
        // the delay is also where cancellation stops the loop.
        delay(autoUpdateInterval)
        updateSessions()
      }
    }
  }

  /**
   * Non-success statuses only stop polling; the sessions list keeps its last value until
   * updateSessions runs again.
   */
  internal fun onStatusChange(status: JupyterConnectionStatus) {
    when (status) {
      is JupyterConnectionStatus.Failed -> clearSessions()
      is JupyterConnectionStatus.NotStarted -> clearSessions()
      JupyterConnectionStatus.Disposed -> clearSessions()
      is JupyterConnectionStatus.Success -> invokeUpdateSessionList()
    }
  }

  private fun clearSessions() {
    asyncTask?.cancel()
    asyncTask = null
  }

  /**
   * The diff uses list subtraction, which relies on JupyterSessionData equality: previous [A, B]
   * and new [B, C] give STOPPED for A and STARTED for C. Listeners are notified after sessions is
   * assigned, so they already see the new list.
   */
  suspend fun updateSessions() {
    val prevSessions = sessions
    val newSessions = when (client.cachedConnectionStatus) {
      is JupyterConnectionStatus.Failed -> emptyList()
      JupyterConnectionStatus.NotStarted, JupyterConnectionStatus.Disposed -> emptyList()
      is JupyterConnectionStatus.Success -> requestSessionList()
    }
    sessions = newSessions
    val removedSessions = prevSessions - newSessions
    val addedSessions = newSessions - prevSessions

    removedSessions.forEach {
      JupyterSessionListener.notify(client.connectionParameters, it, JupyterSessionListener.EventType.STOPPED)
    }
    addedSessions.forEach {
      JupyterSessionListener.notify(client.connectionParameters, it, JupyterSessionListener.EventType.STARTED)
    }
  }

  /**
   * Any failure other than cancellation is logged and becomes an empty list, which makes
   * updateSessions report every cached session as STOPPED; rethrowing CancellationException keeps
   * loop cancellation working.
   */
  private suspend fun requestSessionList(): List<JupyterSessionData> {
    return runCatching {
      client.listSessionsAsync()
    }.onFailure {
      if (it is CancellationException) throw it
      Logger.getInstance(JupyterSessionManager::class.java).warn("Failed to get sessions list", it)
    }.getOrNull() ?: emptyList()
  }

  /**
   * Three matching modes: remote files compare their Jupyter path with the session path; with no
   * known server root, the session path is compared as is; otherwise it is resolved against the
   * root, so root /home/u/nb and session path a/b.ipynb match /home/u/nb/a/b.ipynb.
   */
  fun getCachedSessionForFile(file: VirtualFile): JupyterSessionData? {
    if (file is JupyterRemoteVirtualFile) {
      val p = Paths.get(file.remotePath.jupyterPath)
      return sessions.firstOrNull { Paths.get(it.path) == p }
    }

    val filePath = file.toNioPath()
    val serverPath = server.cachedServerPath
    if (serverPath == null) {
      return sessions.firstOrNull { filePath == Paths.get(it.path) }
    }

    return sessions.firstOrNull { serverPath.resolve(Paths.get(it.path)) == filePath }
  }

  suspend fun isSessionForFile(session: JupyterSessionData, file: VirtualFile): Boolean {
    return getFilesForSession(session).contains(file)
  }

  /**
   * Local lookup stops once one project yields a file, but every project's runtime-service files
   * are collected; distinctBy keeps the first file per path, so runtime-service files take
   * precedence over the remote and local ones.
   */
  suspend fun getFilesForSession(session: JupyterSessionData): List<VirtualFile> {
    val remoteFile = getRemoteFileForSession(session)

    var localFile: VirtualFile? = null
    val destination = mutableListOf<VirtualFile>()
    for (project in ProjectManager.getInstance().openProjects) {
      if (localFile == null) {
        localFile = getLocalFileForSession(session, project)
      }

      destination.addAll(JupyterRuntimeService.getInstance(project).getFilesForSession(session))
    }

    return (destination + listOfNotNull(remoteFile, localFile)).distinctBy { it.path }
  }

  private fun getRemoteFileForSession(session: JupyterSessionData): VirtualFile? {
    val connectionParameters = client.connectionParameters
    // Returns null when the connection has no stored config, the config has no authority, or no
    // remote file system instance exists.
    val config = JupyterConnectionSettingsManager.getInstance().getConfig(connectionParameters.configId) ?: return null
    val authority = config.authority ?: return null
    val remotePath = JupyterRemotePath.parse(authority, session.path)
    val instance = JupyterRemoteFileSystem.getInstanceOrNull() ?: return null
    return instance.findCachedFileByPath(remotePath)
  }

  private suspend fun getLocalFileForSession(session: JupyterSessionData, project: Project): VirtualFile? {
    // The server root is looked up per project, and the file for notePath is then found inside
    // withContext on Dispatchers.Default.
    val cachedServerPath = server.getOrCalculateServerPath(project) ?: return null
    val notePath = cachedServerPath.resolve(session.path)
    val virtualFile = withContext(Dispatchers.Default, JupyterSessionManagerGetLocalFileForSessionVirtualFileClosure(notePath))
    return virtualFile
  }

  companion object {
    /**
     * Null when no server is cached for these parameters or the cached one is not a
     * JupyterServerEx.
     */
    fun getInstance(connectionParameters: JupyterConnectionParameters): JupyterSessionManager? =
      (JupyterServers.getInstance().getCachedServer(connectionParameters) as? JupyterServerEx)?.sessionManager

    /**
     * Read from the registry on every access, so a changed value takes effect at the next loop
     * iteration; it is used as milliseconds by delay.
     */
    private val autoUpdateInterval: Long
      get() {
        return Registry.get("jupyter.sessions.update.interval.ms").asInteger().toLong()
      }
  }
}
