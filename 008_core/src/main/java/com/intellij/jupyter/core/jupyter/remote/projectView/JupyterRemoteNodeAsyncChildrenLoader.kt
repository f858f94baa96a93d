/*
 * Keeps a cache of remote Jupyter directory listings keyed by remote path and builds project view
 * children from it. getChildren returns an error node, a loading placeholder or nodes built from
 * the cache; on a cache miss it starts asyncLoadChildren in a worker scope for the path's
 * authority. That load lists the directory, stores the result and refreshes the project view,
 * which calls getChildren again. The loading set, failure set, cache and worker map are read and
 * written inside criticalSection. Listeners set up at init reload paths on server config and VFS
 * directory changes, clear the cache on local root changes and pass connection status to cached
 * root nodes.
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
import com.intellij.jupyter.core.jupyter.remote.JupyterRemoteLocalRootManager
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteDirectoryNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteErrorNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteFileNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteLoadingNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterVFileEvent
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.fileContentsApi
import com.intellij.notebooks.core.LockCriticalSection
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.util.coroutines.childScope
import com.intellij.ui.tree.TreeVisitor
import com.intellij.util.asDisposable

import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

import kotlin.jvm.JvmStatic

/**
 * Asynchronously loads the content of the remote and caches it locally.
 */
@Service(Service.Level.PROJECT)
class JupyterRemoteNodeAsyncChildrenLoader(
  val project: Project,
  private val coroutineScope: CoroutineScope
) : Disposable.Default {

  /* Guards the loading state, the children cache and the worker scopes per authority. */
  private val criticalSection: LockCriticalSection<JupyterRemoteNodeAsyncChildrenLoaderCriticalSectionClosure> =
    LockCriticalSection(JupyterRemoteNodeAsyncChildrenLoaderCriticalSectionClosure())

  /**
   * Failure is checked before loading, and loading before the cache. A path in none of them
   * schedules a load and returns one placeholder; the tree refresh after the load brings the call
   * back here with the cache filled.
   */
  fun getChildren(node: JupyterRemoteNode): List<AbstractTreeNode<*>> = criticalSection {
    val nodeRemotePath = node.remotePath
    when {
      nodeRemotePath in nodesFailedToLoad -> mutableListOf(JupyterRemoteErrorNode(
        node.project,
        JupyterRemoteBundle.message("Jupyter.remote.failed.to.load.remote"),
        node.settings
      ))
      nodeRemotePath in currentlyLoadingNodes -> mutableListOf(JupyterRemoteLoadingNode.fromNode(node))
      else -> {
        val children = loadedChildrenCache[nodeRemotePath]
        if (children == null) {
          asyncLoadChildren(nodeRemotePath)
          mutableListOf(JupyterRemoteLoadingNode.fromNode(node))
        }
        else {
          // Each child path is the parent path resolved with the child's name, and isDirectory
          // picks a directory or file node.
          children.map { childInfo ->
            if (childInfo.isDirectory) JupyterRemoteDirectoryNode(node.project, nodeRemotePath.resolve(childInfo.name), node.settings)
            else JupyterRemoteFileNode(node.project, nodeRemotePath.resolve(childInfo.name), node.settings)
          }.toMutableList()
        }
      }
    }
  }


  /* Clears cache for [remotePath] and all its sub-paths and updates the project view from it. */
  fun invalidateAndReloadPath(remotePath: JupyterRemotePath) {
    criticalSection {
      clearCacheFor(remotePath)
    }
    // The tree refresh runs after the lock is released, so the refresh, which leads back into
    // getChildren, does not run while holding it.
    updateProjectViewTreeFrom(remotePath)
  }

  /** Asynchronously loads remotePath contents and caches the children.  */
  private fun asyncLoadChildren(remotePath: JupyterRemotePath): Deferred<List<JupyterFileInfo>> = asyncExecute(remotePath) {
    // Dropping an earlier failure mark makes getChildren show a placeholder instead of the error
    // node while the retry runs.
    criticalSection {
      currentlyLoadingNodes.add(remotePath)
      nodesFailedToLoad.remove(remotePath)
    }

    val children = try {
      val contentsApi = remotePath.fileContentsApi
      // A missing contents API and a null listing both throw IllegalStateException, which the
      // catch below records as a failed load.
      checkNotNull(contentsApi) { "File contents API is not available for $remotePath" }

      checkNotNull(contentsApi.listDirectory(remotePath)?.children) { "Failed to load directory contents for $remotePath" }
        .toMutableList()
    }
    catch (err: Exception) {
      thisLogger().info("Failed to load project view nodes for '$remotePath': ", err)
      criticalSection {
        nodesFailedToLoad.add(remotePath)
        currentlyLoadingNodes.remove(remotePath)
      }

      // The loading mark is cleared with the failure mark, and the tree is refreshed so getChildren
      // shows the error node.
      updateProjectViewTreeFrom(remotePath)
      // The empty result is only the Deferred's value; the failure itself is kept in
      // nodesFailedToLoad.
      return@asyncExecute ArrayList()
    }

    // Runs only after a successful listing and before the cache is updated.
    JupyterRemoteFileSystem.getInstance().syncFileFromServer(remotePath)

    criticalSection {
      // Storing the children and clearing the loading mark in one critical section keeps
      // getChildren from seeing the path as neither loading nor cached, which would start a second
      // load.
      updateCacheForPath(remotePath, children)
      currentlyLoadingNodes.remove(remotePath)
    }

    updateProjectViewTreeFrom(remotePath)
    return@asyncExecute children
  }

  /**
   * Updates the cache for [remotePath] and all its children.
   * Clears the cache for removed children.
   */
  private fun updateCacheForPath(remotePath: JupyterRemotePath, newContents: List<JupyterFileInfo>) = criticalSection {
    /* Clear the cache for the removed children */
    (loadedChildrenCache[remotePath] ?: mutableListOf())
      .minus(newContents)
      .forEach { clearCacheFor(remotePath.resolve(it.name)) }

    // The old entries not present in the new list have their subtrees cleared first; for old [a,
    // b] and new [a], the cache under b is removed and a's is kept.
    loadedChildrenCache[remotePath] = newContents
  }

  private fun clearCacheFor(remotePath: JupyterRemotePath) = criticalSection {
    // isParentForOrEqual matches the path itself as well as every cached descendant. Dropping a
    // loading mark does not stop a load already running; its result is still written to the cache
    // when it finishes.
    val subPathsWithIncludingRemotePath = loadedChildrenCache.keys.filter { remotePath.isParentForOrEqual(it) }
    subPathsWithIncludingRemotePath.forEach {
      loadedChildrenCache.remove(it)
      nodesFailedToLoad.remove(it)
      currentlyLoadingNodes.remove(it)
    }
  }

  /**
   * Every open project's default project view pane is refreshed, not only this service's project;
   * a project without that pane or a visitor-capable model is skipped.
   */
  private fun updateProjectViewTreeFrom(remotePath: JupyterRemotePath): Unit = ProjectManager.getInstance().openProjects.forEach { project ->
    val projectPane = ProjectView.getInstance(project).getProjectViewPaneById(ProjectViewPane.ID) ?: return@forEach
    val tree = projectPane.tree
    // Only models that accept a TreeVisitor can be searched for the node of remotePath.
    val model = tree.model as? TreeVisitor.Acceptor ?: return@forEach

    val promise = model.accept(createVisitor(remotePath))
    // A null path means the node is not present in that tree, so nothing is refreshed there.
    promise.onSuccess { path: TreePath? ->
      path ?: return@onSuccess
      projectPane.updateFrom(path, true, true)
    }
  }

  /**
   * The lambda takes the Swing tree node's user object as a ProjectViewNode, giving null for other
   * user objects.
   */
  private fun createVisitor(remotePath: JupyterRemotePath): TreeVisitor =
    JupyterRemoteNodeAsyncChildrenLoaderCreateVisitorClosure(remotePath) { tree: Any -> ((tree as DefaultMutableTreeNode).userObject as? ProjectViewNode<*>) }

  private val connectionStateListener: JupyterConnectionEvents = object : JupyterConnectionEvents {
    override fun connectionStatusChanged(connectionParameters: JupyterConnectionParameters, newStatus: JupyterConnectionStatus) {
      // Only a root server node already in the cache for this authority is updated; otherwise the
      // event is ignored.
      val authority = connectionParameters.httpParams.authority
      val cachedRootServerNode = project.service<JupyterRemoteAuthorityNodeCache>().getCachedRootServerNode(authority)
                                 ?: return

      cachedRootServerNode.updateConnectionStatus(newStatus)
    }
  }

  private fun initListeners() {
    // The connection is tied to coroutineScope, so both subscriptions end with the service's
    // scope.
    val conn = ApplicationManager.getApplication().messageBus.connect(coroutineScope)
    conn.subscribe(JupyterConnectionSettingsManager.JUPYTER_CONFIGS_TOPIC, connectionParameterSettingsListener)
    conn.subscribe(JupyterVFileEvent.TOPIC, remoteVfsListener)

    JupyterConnectionEvents.subscribeOnConnectionStatusChange(coroutineScope.asDisposable(), connectionStateListener)
    // Only the cache and the failure marks are cleared here; loading marks stay and the tree is
    // not refreshed.
    JupyterRemoteLocalRootManager.onLocalRootChange {
      criticalSection {
        loadedChildrenCache.clear()
        nodesFailedToLoad.clear()
      }
    }
  }

  private val connectionParameterSettingsListener: JupyterRemoteServersSettingsListener = object : JupyterRemoteServersSettingsListener {
    override fun remoteChanged(old: JupyterConfiguredServerConfig?, config: JupyterConfiguredServerConfig?) {
      val oldAuthority = old?.authority
      val newAuthority = config?.authority
      // An unchanged authority, including both being null, needs no reload or worker change.
      if (newAuthority == oldAuthority) return

      if (oldAuthority != null) {
        // The old authority's worker scope is dropped from the map, so a later asyncExecute for it
        // would create a fresh one.
        criticalSection { workersByAuthority.remove(oldAuthority) }
        val remotePath = JupyterRemotePath.parse(oldAuthority)
        // If the old authority does not parse into a remote path, nothing is invalidated.
        if (remotePath != null) invalidateAndReloadPath(remotePath)
      }

      if (newAuthority != null) criticalSection {
        // asyncExecute would also create this scope on first use; creating it here puts it in the
        // map as soon as the server is configured.
        workersByAuthority[newAuthority] = coroutineScope.childScope("Jupyter $newAuthority worker")
      }
    }
  }

  /**
   * A directory change reloads the path even if it was never cached; AuthorityCreated events cause
   * no work.
   */
  private val remoteVfsListener: JupyterVFileEvent.Listener = JupyterVFileEvent.Listener { eventType ->
    when (eventType) {
      is JupyterVFileEvent.DirectoryContentChanged -> asyncLoadChildren(eventType.path)
      is JupyterVFileEvent.AuthorityCreated -> Unit
    }
  }

  /**
   * Runs under the lock so two calls for a new authority cannot each create a worker scope.
   * Callers in this class ignore the returned Deferred.
   */
  private fun <T> asyncExecute(path: JupyterRemotePath, block: suspend () -> T): Deferred<T> = criticalSection {
    val workerScope = workersByAuthority.getOrPut(path.authority) {
      coroutineScope.childScope("Jupyter ${path.authority} worker")
    }

    workerScope.async(workerScope.coroutineContext) { block() }
  }

  companion object {
    /**
     * Lets Java code call getInstance without going through the companion object.
     */
    @JvmStatic
    fun getInstance(project: Project): JupyterRemoteNodeAsyncChildrenLoader = project.service()
  }

  init {
    // The init block comes after the listener properties, so by declaration-order initialization
    // they are already set when initListeners subscribes them.
    initListeners()
  }
}
