/*
 * Root project-view node for one remote Jupyter server, whose look and children follow a
 * four-value reachability state. Connecting runs in the background under a mutex: it finds the
 * connection settings for the path's authority, gets a server for them, sets LOADING, then maps
 * the client's connection status to a state. Every change of that state is logged, redraws the
 * node and asks the async children loader to reload this path. While STOPPED the only child is a
 * not-loaded placeholder, and only CONNECTED shows the real directory children.
 */
package com.intellij.jupyter.core.jupyter.remote.projectView.node

import com.intellij.CommonBundle
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.ide.util.treeView.PresentableNodeDescriptor
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.fus.JupyterConnectionsCollector
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.projectView.JupyterRemoteNodeAsyncChildrenLoader
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.SimpleTextAttributes
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class JupyterRemoteServerNode(
  project: Project,
  remotePath: JupyterRemotePath,
  settings: ViewSettings?
) : JupyterRemoteDirectoryNode(project, remotePath, settings) {
  /**
   * Serializes checkAndConnect calls, so a second call waits until the first has set its final
   * state.
   */
  private val connectMutex = Mutex()

  override val isRootNode = true

  enum class RemoteJupyterReachabilityStates {
    CONNECTED,
    CONNECTION_ERROR,
    LOADING,
    STOPPED;
  }

  private var reachabilityState: RemoteJupyterReachabilityStates = RemoteJupyterReachabilityStates.STOPPED
    set(value) {
      if (field == value) {
        return
      }
      JupyterConnectionsCollector.logRfsConnect(field, value)
      field = value
      update()
      JupyterRemoteNodeAsyncChildrenLoader.getInstance(project).invalidateAndReloadPath(remotePath)
    }

  /**
   * Only CONNECTED counts as reachable; LOADING, STOPPED and CONNECTION_ERROR do not.
   */
  val isReachable: Boolean get() = reachabilityState == RemoteJupyterReachabilityStates.CONNECTED

  override fun update(presentation: PresentationData) {
    when (reachabilityState) {
      RemoteJupyterReachabilityStates.STOPPED -> updatePresentationForStopped(presentation)
      RemoteJupyterReachabilityStates.CONNECTED -> updatePresentationForConnected(presentation)
      RemoteJupyterReachabilityStates.CONNECTION_ERROR -> updatePresentationForUnreachableServer(presentation)
      RemoteJupyterReachabilityStates.LOADING -> updatePresentationForLoadingServer(presentation)
    }
  }

  override fun getChildren(): List<AbstractTreeNode<*>> {
    // STOPPED yields one placeholder whose activation connects, CONNECTED yields the directory's
    // real children, and the error and loading states yield no children.
    return when (reachabilityState) {
      RemoteJupyterReachabilityStates.STOPPED -> listOf(JupyterRemoteNotLoadedNode.forServerNode(this))
      RemoteJupyterReachabilityStates.CONNECTED -> super.getChildren()
      RemoteJupyterReachabilityStates.CONNECTION_ERROR -> EMPTY_LIST
      RemoteJupyterReachabilityStates.LOADING -> EMPTY_LIST
    }
  }

  override fun isAlwaysLeaf(): Boolean {
    return false
  }

  override fun expandOnDoubleClick(): Boolean {
    // Double click expands only a connected server; in other states navigate is used instead,
    // which starts a connection.
    return reachabilityState == RemoteJupyterReachabilityStates.CONNECTED
  }

  override fun navigate(requestFocus: Boolean) {
    checkAndConnect()
  }

  override fun canNavigate(): Boolean {
    // Navigation is offered only while not connected, since navigating means connecting.
    return reachabilityState != RemoteJupyterReachabilityStates.CONNECTED
  }

  internal fun checkAndConnect(): Job = launchBackground {
    // The whole attempt holds the mutex, so state changes from overlapping calls do not
    // interleave.
    connectMutex.withLock {

      val connectionSettingsManager = JupyterConnectionSettingsManager.getInstance()
      val connectionsParams = connectionSettingsManager.getConnectionSettingsForAuthority(remotePath.authority)

      val connectionParameters = connectionsParams?.toConnectionParameters()
      val server = connectionParameters?.let { JupyterServers.getInstance().getServer(it) }

      // Missing settings for the authority, or no server for them, both end as CONNECTION_ERROR
      // without any notification.
      if (server == null) {
        reachabilityState = RemoteJupyterReachabilityStates.CONNECTION_ERROR
        return@launchBackground
      }

      // Set before connecting, so the node shows the loading text and animated icon while connect
      // runs.
      reachabilityState = RemoteJupyterReachabilityStates.LOADING
      try {
        val status = server.client.connect(false)
        updateConnectionStatus(status)
        // A Failed status has already set CONNECTION_ERROR through updateConnectionStatus; the
        // user is also notified with the status's exception.
        if (status is JupyterConnectionStatus.Failed) {
          val message = JupyterRemoteBundle.message("Jupyter.remote.server.connection.error")
          JupyterNotification.notifyRfsError(project, message, true, status.exception)
        }
      }
      catch (t: Throwable) {
        // Any throwable from connecting or mapping the status ends as CONNECTION_ERROR with a
        // notification carrying that throwable.
        reachabilityState = RemoteJupyterReachabilityStates.CONNECTION_ERROR

        val message = JupyterRemoteBundle.message("Jupyter.remote.server.connection.error")
        JupyterNotification.notifyRfsError(project, message, true, t)
      }
      finally {
        // Redraws on every path after LOADING, whether the attempt succeeded, failed or threw.
        update()
      }
    }
  }

  internal fun updateConnectionStatus(connectionStatus: JupyterConnectionStatus) {
    // Failed maps to CONNECTION_ERROR, NotStarted and Disposed map to STOPPED, and Success maps to
    // CONNECTED.
    when (connectionStatus) {
      is JupyterConnectionStatus.Failed -> reachabilityState = RemoteJupyterReachabilityStates.CONNECTION_ERROR
      JupyterConnectionStatus.NotStarted, JupyterConnectionStatus.Disposed -> reachabilityState = RemoteJupyterReachabilityStates.STOPPED
      is JupyterConnectionStatus.Success -> reachabilityState = RemoteJupyterReachabilityStates.CONNECTED
    }
  }

  private fun updatePresentationForStopped(presentation: PresentationData) {
    // The value is the remote path's name or authority, set by the base node.
    presentation.addText(value, SimpleTextAttributes.REGULAR_ATTRIBUTES)
    presentation.setIcon(JupyterCoreIcons.Server.Jupyter_stopped)
  }

  private fun updatePresentationForConnected(presentation: PresentationData) {
    // The connected state sets plain presentable text rather than styled fragments.
    presentation.presentableText = value
    presentation.setIcon(JupyterCoreIcons.Server.Jupyter_busy)
  }

  private fun updatePresentationForUnreachableServer(presentation: PresentationData) {
    // The error state draws the name in error style, followed by a gray "unreachable" note.
    presentation.addText(value, SimpleTextAttributes.ERROR_ATTRIBUTES)
    presentation.addText(" ", SimpleTextAttributes.REGULAR_ATTRIBUTES)
    presentation.addText(
      PresentableNodeDescriptor.ColoredFragment(JupyterRemoteBundle.message("Jupyter.remote.server.is.unreachable"), SimpleTextAttributes.GRAY_ATTRIBUTES))
    presentation.setIcon(JupyterCoreIcons.Server.Jupyter_error)
  }

  private fun updatePresentationForLoadingServer(presentation: PresentationData) {
    presentation.addText(value, SimpleTextAttributes.REGULAR_ATTRIBUTES)
    presentation.addText(" ", SimpleTextAttributes.REGULAR_ATTRIBUTES)
    presentation.addText(PresentableNodeDescriptor.ColoredFragment(CommonBundle.getLoadingTreeNodeText(), SimpleTextAttributes.GRAY_ATTRIBUTES))
    presentation.setIcon(AnimatedIcon.Default())
  }

  private companion object {
    val EMPTY_LIST: List<AbstractTreeNode<*>> = emptyList()
  }
}
