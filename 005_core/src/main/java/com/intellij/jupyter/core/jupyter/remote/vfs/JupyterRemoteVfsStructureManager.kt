/*
 * Keeps an app-wide cache of remote Jupyter virtual files keyed by remote path, storing a Deferred
 * per path so concurrent requests for one path share a single load. Authority roots are created
 * locally and stored already completed, while other paths are loaded from the server in the
 * service's coroutine scope. Refreshing a directory lists it on the server under a mutex and
 * deletes cached children the server no longer reports, together with their subtrees, inside
 * delete events from the dispatcher. Directory-change events from the application message bus
 * launch work in that same scope.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.listDirectory
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.JupyterFsCoroutineScope
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.JupyterRemotePathMap
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.getFileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger

import fleet.util.async.catching

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Service(Service.Level.APP)
class JupyterRemoteVfsStructureManager : Disposable.Default {
  /**
   * Serializes invalidateCachedChildren so one refresh's listing and deletions never interleave
   * with another's.
   */
  private val loadChildrenMutex = Mutex()

  /**
   * Looked up on every access rather than stored in a field.
   */
  private val scope
    get() = service<JupyterFsCoroutineScope>()

  /**
   * Never suspends: an entry still loading or one that failed yields null, the same as a missing
   * entry.
   */
  fun getCachedPath(path: JupyterRemotePath): JupyterRemoteVirtualFile? = files[path]?.getNowIgnoringErrors()

  /**
   * Only immediate children are considered, and pending or failed entries are skipped.
   */
  fun getCachedChildren(path: JupyterRemotePath): List<JupyterRemoteVirtualFile> {
    return files.directValuesOf(path)
      .mapNotNull { it.getNowIgnoringErrors() }
  }

  /**
   * A cached authority is returned as is. Otherwise a new directory is built, and putIfAbsent
   * keeps any entry inserted concurrently, though this call still returns its own new object.
   */
  fun getOrInitAuthority(authority: String): JupyterRemoteVirtualFile {
    val path = JupyterRemotePath.getAuthority(authority)
    getCachedPath(path)?.let { return it } // fixme обновление
    return JupyterRemoteVirtualFile(path, isDirectory = true)
      .apply { recreateLocalFile() }
      .also {
        files.putIfAbsent(it.remotePath, CompletableDeferred(it))
        launchEdt { eventDispatcher.fireAuthorityCreated(it) }
      }
  }

  /**
   * Values are Deferreds so that waiters share one load; a value that completes with null is
   * handed back unchanged by getOrLoadFileInfo.
   */
  internal val files = JupyterRemotePathMap<Deferred<JupyterRemoteVirtualFile?>>()

  private val eventDispatcher = JupyterRemoteVfsEventDispatcher()

  /**
   * Seeding the authority first means getOrPut finds its completed entry and makes no server
   * request. For other paths the first caller starts the load, and later callers await that same
   * Deferred, so a failed load rethrows from await for each caller while it stays in the map.
   */
  suspend fun getOrLoadFileInfo(path: JupyterRemotePath): JupyterRemoteVirtualFile? {
    if (path.isAuthority) {
      // fixme нельзя ожидать то что пользователь дал valid path
      getOrInitAuthority(path.authority)
    }

    return files.getOrPut(path) {
      asyncLoadInfoFromServer(path)
    }.await()
  }

  suspend fun invalidateCachedChildren(path: JupyterRemotePath) {
    loadChildrenMutex.withLock {
      if (path.isAuthority) {
        // fixme нельзя ожидать то что пользователь дал valid path
        getOrInitAuthority(path.authority)
      }
      // A failed listing is logged and the cache is left untouched.
      val children = try {
        // A null listing means no file contents API or no listing result, and nothing is removed.
        listRemoteChildren(path) ?: return@withLock
      }
      catch (t: Throwable) {
        thisLogger().warn("Failed to load children of $path", t)
        return@withLock
      }

      val cachedChildren = files.directKeysOf(path)
      // Children are built with resolve so they compare equal to the keys already in the cache.
      val filesFromServer = children.map { path.resolve(it.name) }
      // cached entries that the server no longer lists
      val filesToRemove = cachedChildren - filesFromServer
      // A failure from the closure becomes null and skips that entry.
      filesToRemove.forEach { fileToRemove ->
        files[fileToRemove]
          ?.let { catching(JupyterRemoteVfsStructureManagerInvalidateCachedChildrenRemoteVirtualFileClosure2x1x1x1(it)).getOrNull() }
          ?.let { deleteFile(it) }
      }
    }
  }

  private val remoteListener = JupyterVFileEvent.Listener { event ->
    when (event) {
      is JupyterVFileEvent.AuthorityCreated -> Unit
      is JupyterVFileEvent.DirectoryContentChanged -> scope.launch(
        block = JupyterRemoteVfsStructureManagerRemoteListenerInvokeClosure1x1(this@JupyterRemoteVfsStructureManager, event))
    }
  }

  init {
    // Passing this ties the subscription to the service's disposal.
    ApplicationManager.getApplication().messageBus.connect(this).subscribe(JupyterVFileEvent.TOPIC,
      remoteListener)
  }

  /**
   * Removes the file and every cached descendant key.
   */
  suspend fun deleteFile(file: JupyterRemoteVirtualFile) {
    eventDispatcher.withVfsDeleteFileEvent(this, file) {
      files.removeAll { file.remotePath.isParentForOrEqual(it) }
    }
  }

  private suspend fun listRemoteChildren(path: JupyterRemotePath): List<JupyterFileInfo>? {
    val fileContentsApi = path.getFileContentsApi() ?: return null
    return fileContentsApi.listDirectory(path)
      ?.children
  }


  /**
   * The load runs in the service scope, so cancelling one awaiting caller does not cancel the
   * shared Deferred.
   */
  private fun asyncLoadInfoFromServer(path: JupyterRemotePath): Deferred<JupyterRemoteVirtualFile?> {
    return scope.async(block = JupyterRemoteVfsStructureManagerAsyncLoadInfoFromServerClosure(path, this))
  }

  internal suspend fun initParentDirectories(path: JupyterRemotePath) {
    // fixme race condition
    val parent = path.parent
    // Loads the parent, which recursively initializes ancestors; a path with no parent falls back
    // to its authority.
    if (parent != null) getOrLoadFileInfo(parent)
    else getOrInitAuthority(path.authority)
  }

  internal suspend fun createLocalFile(path: JupyterRemotePath, isDirectory: Boolean): JupyterRemoteVirtualFile {
    // fixme vfileCreated здесь

    // fixme эксепшен если уже есть файл
    // и здесь тоже

    val file = JupyterRemoteVirtualFile(path, isDirectory)
    return createFileAndNotifyVsc(file)
  }

  private suspend fun createFileAndNotifyVsc(file: JupyterRemoteVirtualFile): JupyterRemoteVirtualFile {
    // Runs as a write action on the EDT; putIfAbsent keeps an existing entry, but the new object
    // is still returned.
    edtWriteAction {
      eventDispatcher.withVfsCreateFileEvent(this@JupyterRemoteVfsStructureManager, file) {
        files.putIfAbsent(file.remotePath, CompletableDeferred(file))
      }
    }
    return file
  }

  /**
   * getCompleted throws both when the Deferred is unfinished and when it failed, so both cases
   * give null.
   */
  private fun <T> Deferred<out T>.getNowIgnoringErrors(): T? = runCatching { getCompleted() }.getOrNull()
}
