/*
 * Supplies the children of remote Jupyter nodes in the project view by listing server directories
 * in the background, caching each listing per remote path and refreshing the tree when a load
 * ends. getChildren answers at once from lock-guarded state: a failed path gets an error node, a
 * loading or uncached path gets a loading node (an uncached one also starts a load), and a cached
 * path gets directory and file nodes. Loads run in one child coroutine scope per server authority.
 * Settings changes and VFS directory events clear or reload paths through the same cache helpers.
 */
package com.intellij.jupyter.core.jupyter.remote.projectView

import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ProjectViewPane
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.client.JupyterConnectionEvents
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.listDirectory
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.listeners.JupyterRemoteServersSettingsListener
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteDirectoryNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteErrorNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteFileNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteLoadingNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterVFileEvent
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.getFileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.util.coroutines.childScope
import com.intellij.ui.tree.TreeVisitor
import com.intellij.util.Function
import com.intellij.util.asDisposable
import javax.swing.tree.DefaultMutableTreeNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@Service(Service.Level.PROJECT)
class JupyterRemoteNodeAsyncChildrenLoader(
  val project: Project,
  private val coroutineScope: CoroutineScope
) : Disposable.Default {

  /**
   * Guards the four collections below; it is reentrant because updateCacheForPath, clearCacheFor
   * and asyncExecute take it again while a caller already holds it.
   */
  private val lock = ReentrantLock()

  /**
   * Keys are directory paths and values are their last successful listing; the loading and failure
   * sets are checked before this map in getChildren, so they take precedence over a cached entry.
   */
  private val loadedChildrenCache: MutableMap<JupyterRemotePath, Collection<JupyterFileInfo>> = mutableMapOf()
  private val nodesFailedToLoad: MutableSet<JupyterRemotePath> = mutableSetOf()
  private val currentlyLoadingNodes: MutableSet<JupyterRemotePath> = mutableSetOf()
  /**
   * One scope per server authority, created on first use in asyncExecute or when settings add a
   * server.
   */
  private val workersByAuthority: MutableMap<String, CoroutineScope> = mutableMapOf()

  private val connectionStateListener = object : JupyterConnectionEvents {
    override fun connectionStatusChanged(
      connectionParameters: JupyterConnectionParameters,
      newStatus: JupyterConnectionStatus
    ) {
      val authority = connectionParameters.httpParams.authority
      // Nothing happens when no root node is cached for this authority.
      project.service<JupyterRemoteAuthorityNodeCache>().getCachedRootServerNode(authority)?.updateConnectionStatus(newStatus)
    }
  }

  private val connectionParameterSettingsListener: JupyterRemoteServersSettingsListener = object : JupyterRemoteServersSettingsListener {
    override fun remoteChanged(old: JupyterConfiguredServerConfig?, config: JupyterConfiguredServerConfig?) {
      val oldAuthority = old?.authority
      val newAuthority = config?.authority
      // An unchanged authority, including both being null, needs no work.
      if (newAuthority == oldAuthority) return
      if (oldAuthority != null) {
        // The old worker scope leaves the map, and the old server's root path and everything under
        // it are cleared and the tree refreshed; if the authority does not parse as a path,
        // nothing is cleared.
        lock.withLock { workersByAuthority.remove(oldAuthority) }
        JupyterRemotePath.parse(oldAuthority)?.let { invalidateAndReloadPath(it) }
      }
      if (newAuthority != null) {
        lock.withLock {
          workersByAuthority[newAuthority] = coroutineScope.childScope(name = "Jupyter $newAuthority worker")
        }
      }
    }
  }

  /**
   * AuthorityCreated is ignored; a changed directory is listed again whether or not it was cached.
   */
  private val remoteVfsListener = JupyterVFileEvent.Listener {
    when (it) {
      is JupyterVFileEvent.AuthorityCreated -> {
      }
      is JupyterVFileEvent.DirectoryContentChanged -> asyncLoadChildren(it.path)
    }
  }

  init {
    initListeners()
  }

  /**
   * The order of checks matters: a failure mark wins over a loading mark, and a loading mark stops
   * getChildren from starting another load for the same path.
   */
  fun getChildren(node: JupyterRemoteNode): List<AbstractTreeNode<*>> = lock.withLock {
    val nodeRemotePath = node.remotePath
    when {
      nodeRemotePath in nodesFailedToLoad -> {
        mutableListOf(
          JupyterRemoteErrorNode(
            node.project,
            JupyterRemoteBundle.message("Jupyter.remote.failed.to.load.remote"),
            node.settings
          )
        )
      }
      nodeRemotePath in currentlyLoadingNodes -> mutableListOf(JupyterRemoteLoadingNode.fromNode(node))
      nodeRemotePath !in loadedChildrenCache -> {
        // Runs under the lock; the load itself runs later on the worker and takes the lock again
        // to mark the path as loading.
        asyncLoadChildren(nodeRemotePath)
        mutableListOf(JupyterRemoteLoadingNode.fromNode(node))
      }
      else -> {
        // Each child path is the entry name resolved onto the parent, e.g. the directory entry "b"
        // under /a becomes a directory node for /a/b.
        loadedChildrenCache.getValue(nodeRemotePath).map { info ->
          return@map if (info.isDirectory) {
            JupyterRemoteDirectoryNode(node.project, nodeRemotePath.resolve(info.name), node.settings)
          }
          else {
            JupyterRemoteFileNode(node.project, nodeRemotePath.resolve(info.name), node.settings)
          }
        }.toMutableList()
      }
    }
  }

  /**
   * After clearing, the path is uncached, so the refreshed tree's next getChildren call starts a
   * fresh load.
   */
  fun invalidateAndReloadPath(remotePath: JupyterRemotePath) {
    lock.withLock { clearCacheFor(remotePath) }
    updateProjectViewTreeFrom(remotePath)
  }

  /**
   * Returns a Deferred holding the listing, or an empty list when the load fails.
   */
  private fun asyncLoadChildren(remotePath: JupyterRemotePath): Deferred<List<JupyterFileInfo>> = asyncExecute(remotePath) {
    lock.withLock {
      // Marking loading and clearing the old failure first makes a refresh during the load show a
      // loading node instead of the stale error node.
      currentlyLoadingNodes += remotePath
      nodesFailedToLoad -= remotePath
    }

    // A missing contents API and a null listing both throw through error and end in the same catch
    // as server exceptions.
    val newContentList = try {
      val fileContentsApi = remotePath.getFileContentsApi()
                            ?: error("File contents API is not available for $remotePath")
      (fileContentsApi.listDirectory(remotePath)?.children
       ?: error("Failed to load directory contents for $remotePath")).toMutableList()
    }
    catch (e: Exception) {
      logger<JupyterRemoteNodeAsyncChildrenLoader>().info("Failed to load project view nodes for '$remotePath': ", e)

      // The loading mark is cleared with the failure mark, and the tree is refreshed so getChildren
      // shows the error node.
      lock.withLock {
        nodesFailedToLoad += remotePath
        currentlyLoadingNodes -= remotePath
      }
      updateProjectViewTreeFrom(remotePath)
      return@asyncExecute mutableListOf()
    }

    // Reached only after a successful listing, before the cache is updated.
    JupyterRemoteFileSystem.instance.syncFileFromServer(remotePath)

    // Updating the cache and dropping the loading mark in one locked step keeps getChildren from
    // seeing the path as both uncached and not loading.
    lock.withLock {
      updateCacheForPath(remotePath, newContentList)
      currentlyLoadingNodes -= remotePath
    }
    updateProjectViewTreeFrom(remotePath)
    newContentList
  }

  /**
   * Uses list subtraction by equality, e.g. old [x, y] and new [y] clears the cached subtree of
   * remotePath/x.
   */
  private fun updateCacheForPath(remotePath: JupyterRemotePath, newContents: List<JupyterFileInfo>): Unit = lock.withLock {
    val oldContents = loadedChildrenCache[remotePath] ?: mutableListOf()
    // entries that are gone from the directory lose their cached subtrees
    val diff = oldContents - newContents
    for (deleted in diff) {
      clearCacheFor(remotePath.resolve(deleted.name))
    }

    loadedChildrenCache[remotePath] = newContents
  }

  /**
   * Invalidates the contents API's own data for the path, then drops the path and every descendant
   * from all three collections; the result is whether any loading mark was removed.
   */
  private fun clearCacheFor(remotePath: JupyterRemotePath): Boolean {
    remotePath.getFileContentsApi()?.invalidateForPath(remotePath)
    return lock.withLock {
      // Keys are copied to a list first so the map is not changed while its keys are being
      // filtered.
      val toRemove = loadedChildrenCache.keys.filter { remotePath.isParentForOrEqual(it) }
      loadedChildrenCache.keys.removeAll(toRemove)
      nodesFailedToLoad.removeIf { remotePath.isParentForOrEqual(it) }
      currentlyLoadingNodes.removeIf { remotePath.isParentForOrEqual(it) }
    }
  }

  private fun updateProjectViewTreeFrom(remotePath: JupyterRemotePath) {
    // Refreshes the main project view pane of every open project, skipping panes that are absent
    // or whose model cannot accept a visitor.
    for (openProject in ProjectManager.getInstance().openProjects) {
      val projectViewPane = ProjectView.getInstance(openProject)
                              .getProjectViewPaneById(ProjectViewPane.ID) ?: continue
      val acceptor = projectViewPane.tree.model as? TreeVisitor.Acceptor ?: continue
      val visitor = createVisitor(remotePath)
      // The visit completes asynchronously; the subtree is updated only if the visitor finds a
      // tree path, otherwise nothing is refreshed.
      acceptor.accept(visitor).onSuccess { path ->
        if (path != null) {
          projectViewPane.updateFrom(path, true, true)
        }
      }
    }
  }

  private fun createVisitor(remotePath: JupyterRemotePath): TreeVisitor {
    // The function unwraps a Swing tree node to its ProjectViewNode user object, giving null for
    // any other object.
    return JupyterRemoteNodeAsyncChildrenLoaderCreateVisitorClosure(remotePath, Function { (it as DefaultMutableTreeNode).userObject as? ProjectViewNode<*> })
  }

  private fun initListeners() {
    // The message bus connection is tied to the service scope, so both subscriptions end when that
    // scope ends.
    ApplicationManager.getApplication().messageBus.connect(coroutineScope).let {
      it.subscribe(JupyterConnectionSettingsManager.JUPYTER_CONFIGS_TOPIC, connectionParameterSettingsListener)
      it.subscribe(JupyterVFileEvent.TOPIC, remoteVfsListener)
    }

    JupyterConnectionEvents.subscribeOnConnectionStatusChange(coroutineScope.asDisposable(), connectionStateListener)
  }

  private fun <T> asyncExecute(path: JupyterRemotePath, block: suspend () -> T): Deferred<T> = lock.withLock {
    // Looked up under the lock so concurrent callers for one authority share a single worker
    // scope.
    val workerScope = workersByAuthority.getOrPut(path.authority) {
      coroutineScope.childScope(name = "Jupyter ${path.authority} worker")
    }
    workerScope.async(workerScope.coroutineContext) { block() }
  }

  companion object {
    /**
     * Returns the project-level service instance for the given project.
     */
    @JvmStatic
    fun getInstance(project: Project): JupyterRemoteNodeAsyncChildrenLoader = project.service()
  }
}
