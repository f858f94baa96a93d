/*
 * Tracks the sessions running on one Jupyter server and matches them to files. A listener on this
 * client's connection status starts a repeating poll on success and stops it on failure or when
 * the connection is not started. Each poll replaces the sessions list and notifies
 * JupyterSessionListener about sessions that disappeared or appeared. File lookups match paths
 * against that cached list, or gather files from open projects, the remote file system and the
 * server path. Disposing cancels the poll and the whole coroutine scope.
 */
package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.client.JupyterClientImpl
import com.intellij.jupyter.core.jupyter.connections.client.JupyterConnectionEvents
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerEx
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionListener.EventType
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.util.coroutines.childScope
import kotlin.io.path.Path
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Checks server for a list of running sessions and tries to keep this list actual. */
class JupyterSessionManager(val server: JupyterServerEx) : Disposable {
  private val client = server.client as JupyterClientImpl
  /**
   * A child of the shared JupyterCoroutine scope, so dispose can cancel everything started here
   * without affecting other users of the parent scope.
   */
  private val scope = service<JupyterCoroutine>().coroutineScope.childScope("$client sessions checker")
  /**
   * Handle to the current polling loop; null before the first start and after clearSessions.
   */
  private var asyncTask: Deferred<Unit>? = null
  var sessions: List<JupyterSessionData> = listOf()
    private set

  init {
    JupyterConnectionEvents.subscribeOnConnectionStatusChange(this, object : JupyterConnectionEvents {
      override fun connectionStatusChanged(connectionParameters: JupyterConnectionParameters, newStatus: JupyterConnectionStatus) {
        // Events arrive for every connection, so only those whose parameters equal this client's
        // are handled.
        if (client.connectionParameters != connectionParameters) return
        // onStatusChange runs inside the scope, so dispose also cancels it.
        scope.launch { onStatusChange(newStatus) }
        super.connectionStatusChanged(connectionParameters, newStatus)
      }
    })
  }

  /** Fetch sessions and notify [JupyterSessionListener] about stopped and started sessions. */
  suspend fun updateSessions() {
    val prevSessions = sessions
    // Uses the cached status without requesting a new one. A failed or not-started status yields
    // an empty list, so every previous session is reported STOPPED below.
    val newSessions = when (val cachedConnectionStatus = client.cachedConnectionStatus) {
      is JupyterConnectionStatus.Failed -> emptyList()
      JupyterConnectionStatus.NotStarted -> emptyList()
      is JupyterConnectionStatus.Success -> this.requestSessionList()
    }.also { sessions = it }

    // List difference relies on JupyterSessionData equality. For example, prev [A, B] and new [B,
    // C] give removed [A] and added [C].
    val removedSessions = prevSessions - newSessions
    val addedSessions = newSessions - prevSessions
    // STOPPED notifications are sent before STARTED ones.
    removedSessions.forEach { JupyterSessionListener.notify(client.connectionParameters, it, EventType.STOPPED) }
    addedSessions.forEach { JupyterSessionListener.notify(client.connectionParameters, it, EventType.STARTED) }
  }

  /**
   * Invoke asynchronous permanent updating of session list.
   * If the task is already invoked, then it creates a new task and cancels an old one.
   */
  fun invokeUpdateSessionList() {
    // Cancels the previous loop first, so a restart does not leave it polling alongside the new
    // one.
    asyncTask?.cancel()
    asyncTask = scope.async {
      while (true) {
        // The delay comes before the fetch, so the first update happens one interval after the
        // call. The interval is read again on each pass, so registry changes apply from the next
        // cycle.
        delay(getAutoUpdateInterval())
        updateSessions()
      }
    }
  }

  private fun clearSessions() {
    // Stops polling only; the sessions list keeps its last contents until updateSessions runs
    // again.
    asyncTask?.cancel()
    asyncTask = null
  }

  private suspend fun requestSessionList(): List<JupyterSessionData> =
    runCatching {
      client.listSessionsAsync()
    }.onFailure {
      // Rethrowing cancellation lets a cancelled poll end instead of logging it. Any other failure
      // yields an empty list, which reports all previous sessions as stopped.
      if (it is CancellationException) throw it
      thisLogger().warn("Failed to get sessions list", it)
    }.getOrNull() ?: listOf()

  override fun dispose() {
    clearSessions()
    scope.cancel()
  }

  companion object {
    fun getInstance(connectionParameters: JupyterConnectionParameters): JupyterSessionManager? {
      // Returns null when no server is cached for these parameters or the cached one is not a
      // JupyterServerEx.
      return (JupyterServers.getInstance().getCachedServer(connectionParameters) as? JupyterServerEx)?.sessionManager
    }

    /**
     * Interval in milliseconds, read from the registry on every call.
     */
    private fun getAutoUpdateInterval(): Long = Registry.get("jupyter.sessions.update.interval.ms").asInteger().toLong()
  }

  internal fun onStatusChange(status: JupyterConnectionStatus) {
    when (status) {
      is JupyterConnectionStatus.Success -> invokeUpdateSessionList()
      is JupyterConnectionStatus.Failed, is JupyterConnectionStatus.NotStarted -> clearSessions()
    }
  }

  /** Try to get the session, which holds a file. */
  fun getCachedSessionForFile(file: VirtualFile): JupyterSessionData? {
    // Remote files are compared by their Jupyter path. Local files are compared after resolving
    // the session path against the server root: root /home/u and session path nb/a.ipynb match
    // /home/u/nb/a.ipynb. Path equality here does no normalization.
    return if (file is JupyterRemoteVirtualFile) {
      val filePath = Path(file.remotePath.jupyterPath)
      sessions.firstOrNull { Path(it.path) == filePath }
    }
    else {
      val filePath = file.toNioPath()
      val serverPath = server.cachedServerPath
      // Without a known server path, the session path is compared to the local path as it stands.
      if (serverPath == null) {
        sessions.firstOrNull { filePath == Path(it.path) }
      }
      else {
        sessions.firstOrNull { serverPath.resolve(Path(it.path)) == filePath }
      }
    }
  }

  /** Checks whether [file] is among the files associated with [session]. */
  suspend fun isSessionForFile(session: JupyterSessionData, file: VirtualFile): Boolean {
    // Builds the full file list, which may compute the server path and query the VFS, then checks
    // membership by VirtualFile equality.
    return getFilesForSession(session).contains(file)
  }

  /** Returns the files associated with [session] in open projects, together with its remote and local files. */
  suspend fun getFilesForSession(session: JupyterSessionData): List<VirtualFile> {
    val remoteFile = getRemoteFileForSession(session)
    var localFile: VirtualFile? = null

    val result = mutableListOf<VirtualFile>()

    for (project in ProjectManager.getInstance().openProjects) {
      // The local file is looked up only until a project yields one; later projects contribute
      // only their runtime service files.
      if (localFile == null) localFile = getLocalFileForSession(session, project)
      result += JupyterRuntimeService.getInstance(project).getFilesForSession(session)
    }

    result += listOfNotNull(remoteFile, localFile)
    // Duplicates are dropped by path, keeping the first, so project files win over the remote and
    // local ones.
    return result.distinctBy { it.path }
  }

  private fun getRemoteFileForSession(session: JupyterSessionData): VirtualFile? {
    val connectionParameters = client.connectionParameters
    // Returns null when the config or its authority is missing.
    val config = JupyterConnectionSettingsManager.getInstance().getConfig(connectionParameters.configId) ?: return null
    val remoteAuthority = config.authority ?: return null

    val remotePath = JupyterRemotePath.parse(remoteAuthority, session.path)
    // Returns only an already cached remote file; nothing is fetched.
    return JupyterRemoteFileSystem.instanceOrNull?.findCachedFileByPath(remotePath)
  }

  private suspend fun getLocalFileForSession(session: JupyterSessionData, project: Project): VirtualFile? {
    val serverPath = server.getOrCalculateServerPath(project) ?: return null
    val notePath = serverPath.resolve(session.path)
    // The VFS lookup runs on the Default dispatcher, off the caller's thread.
    val virtualFile = withContext(Dispatchers.Default) { VirtualFileManager.getInstance().findFileByNioPath(notePath) }
    return virtualFile
  }
}
