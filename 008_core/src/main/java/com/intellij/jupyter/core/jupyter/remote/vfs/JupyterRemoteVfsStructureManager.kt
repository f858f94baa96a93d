/*
 * Keeps an application-wide cache of remote Jupyter virtual files keyed by remote path, with each
 * entry stored as a Deferred so concurrent lookups share one server load. Readers either take only
 * completed entries or start an async load. Authorities are created locally without a server call
 * and announced on the EDT. Directory-change events from the message bus trigger a re-listing,
 * serialized by a mutex, that deletes cached children missing from the server's answer. Creations
 * and deletions go through the event dispatcher's wrapper calls.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.listDirectory
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.JupyterFsCoroutineScope
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.JupyterRemotePathMap
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.fileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import fleet.util.async.awaitResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Service(Service.Level.APP)
internal class JupyterRemoteVfsStructureManager: Disposable.Default {
  private val loadChildrenMutex = Mutex()
  /**
   * Values are Deferreds, so a path whose load is still running is already present and later
   * callers await the same load.
   */
  internal val files = JupyterRemotePathMap<Deferred<JupyterRemoteVirtualFile?>>()
  private val eventDispatcher = JupyterRemoteVfsEventDispatcher()

  /**
   * AuthorityCreated needs no work here. Directory changes are handled asynchronously in the
   * file-system coroutine scope.
   */
  private val remoteListener = JupyterVFileEvent.Listener { event ->
    when (event) {
      is JupyterVFileEvent.AuthorityCreated -> Unit
      is JupyterVFileEvent.DirectoryContentChanged -> getScope().launch(
        block = JupyterRemoteVfsStructureManagerRemoteListenerInvokeClosure1x1(this, event))
    }
  }

  init {
    // The connection is tied to this service, so the subscription ends when the service is
    // disposed.
    ApplicationManager.getApplication().messageBus
      .connect(this)
      .subscribe(JupyterVFileEvent.TOPIC, remoteListener)
  }

  private fun getScope() = service<JupyterFsCoroutineScope>()

  fun getCachedPath(path: JupyterRemotePath): JupyterRemoteVirtualFile? {
    // Entries still loading or that failed give null, so this never suspends.
    return files[path]?.getNowIgnoringErrors()
  }

  fun getCachedChildren(path: JupyterRemotePath): List<JupyterRemoteVirtualFile> {
    // Only completed children are returned; children still loading are skipped.
    return files.directValuesOf(path).mapNotNull { it.getNowIgnoringErrors() }
  }


  fun getOrInitAuthority(authority: String): JupyterRemoteVirtualFile {
    val remotePath = JupyterRemotePath.getAuthority(authority)
    val cached = getCachedPath(remotePath)
    if (cached != null)
      return cached

    val remoteVirtualFile = JupyterRemoteVirtualFile(remotePath, isRemoteDirectory = true)
    remoteVirtualFile.recreateLocalFile()
    // putIfAbsent leaves an entry that is already stored in place.
    files.putIfAbsent(remoteVirtualFile.remotePath, CompletableDeferred(remoteVirtualFile))
    // Fired asynchronously on the EDT, so the caller does not wait for listeners.
    launchEdt { eventDispatcher.fireAuthorityCreated(remoteVirtualFile) }
    return remoteVirtualFile
  }

  suspend fun getOrLoadFileInfo(path: JupyterRemotePath): JupyterRemoteVirtualFile? {
    // Makes sure the authority entry exists, so getOrPut below finds it instead of querying the
    // server.
    if (path.isAuthority)
      getOrInitAuthority(path.authority)

    // getOrPut lets concurrent callers share one Deferred; await rethrows a failed load.
    val asyncLoadInfo = files.getOrPut(path) { asyncLoadInfoFromServer(path) }
    return asyncLoadInfo.await()
  }

  /**
   * The mutex keeps two re-listings from interleaving their deletions.
   */
  suspend fun invalidateCachedChildren(path: JupyterRemotePath) = loadChildrenMutex.withLock {
    val loadedInfos = try {
      if (path.isAuthority)
        getOrInitAuthority(path.authority)
      listRemoteChildren(path) ?: return@withLock
    }
    catch (t: Throwable) {
      thisLogger().warn("Failed to load children of $path", t)
      return@withLock
    }
    val cachedChildren = files.directKeysOf(path)
    // Example: cached a and b, server lists b and c, so only a is deleted. Here c is not added; it
    // loads on demand later.
    val loadedKeys = loadedInfos.map { path.resolve(it.name) }
    // Children cached here but absent from the fresh listing are deleted; if listing failed, the
    // cache is left untouched.
    val obsoleted = cachedChildren - loadedKeys
    obsoleted.forEach { remotePath ->
      val file = files[remotePath]?.awaitResult()?.getOrNull() ?: return@forEach
      deleteFile(file)
    }
  }

  suspend fun deleteFile(file: JupyterRemoteVirtualFile) {
    eventDispatcher.withVfsDeleteFileEvent(this, file) {
      // Drops the file and every path beneath it, so deleting /x also removes /x/y/z.
      files.removeAll { existingPath -> file.remotePath.isParentForOrEqual(existingPath) }
    }
  }

  private suspend fun listRemoteChildren(path: JupyterRemotePath): List<JupyterFileInfo>? {
    // Null means there is no file-contents API for this path, and invalidation then leaves the
    // cache as is.
    val fileContentsApi = path.fileContentsApi ?: return null
    return fileContentsApi.listDirectory(path)?.children
  }

  private fun asyncLoadInfoFromServer(path: JupyterRemotePath): Deferred<JupyterRemoteVirtualFile?> =
    getScope().async(block = JupyterRemoteVfsStructureManagerAsyncLoadInfoFromServerClosure(path, this))

  internal suspend fun initParentDirectories(path: JupyterRemotePath) {
    val parentPath = path.parent
    // With no parent, only the authority is set up; otherwise the parent is loaded and cached
    // through getOrLoadFileInfo.
    if (parentPath == null) {
      getOrInitAuthority(path.authority)
    }
    else {
      getOrLoadFileInfo(parentPath)
    }
  }

  internal suspend fun createLocalFile(path: JupyterRemotePath, isDirectory: Boolean): JupyterRemoteVirtualFile {
    val file = JupyterRemoteVirtualFile(path, isDirectory)
    return createFileAndNotifyVsc(file)
  }

  private suspend fun createFileAndNotifyVsc(file: JupyterRemoteVirtualFile) = file.also {
    // The create event and the map insertion both run inside one write action.
    writeAction {
      eventDispatcher.withVfsCreateFileEvent(this, file) {
        files.putIfAbsent(file.remotePath, CompletableDeferred(file))
      }
    }
  }

  /**
   * getCompleted throws while the Deferred is incomplete and rethrows its failure; both cases
   * become null.
   */
  private fun <T> Deferred<out T>.getNowIgnoringErrors(): T? = try {
    getCompleted()
  }
  catch (t: Throwable) {
    null
  }
}
