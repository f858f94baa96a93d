/*
 * A tree visitor that walks project view nodes toward the remote node whose path equals the
 * searched path. The base class turns each tree component into a ProjectViewNode through the
 * supplied function. matches picks out the target node, and contains decides which subtrees are
 * entered.
 */
package com.intellij.jupyter.core.jupyter.remote.projectView

import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.ui.tree.TreeVisitor
import com.intellij.util.Function

class JupyterRemoteNodeAsyncChildrenLoaderCreateVisitorClosure internal constructor(
  remotePath: JupyterRemotePath,
  superCallParam: Function<Any, ProjectViewNode<*>?>,
) : TreeVisitor.ByComponent<JupyterRemotePath, ProjectViewNode<*>>(remotePath, superCallParam) {
  /**
   * A node that is not a JupyterRemoteNode never matches.
   */
  override fun matches(pathComponent: ProjectViewNode<*>, searchedPath: JupyterRemotePath): Boolean =
    (pathComponent as? JupyterRemoteNode)?.let { it.remotePath == searchedPath } ?: false

  /**
   * The project root is always entered; a remote node is entered only when its path is a parent
   * of, or equal to, the searched path, so sibling branches are skipped.
   */
  override fun contains(remoteNode: ProjectViewNode<*>, searchedPath: JupyterRemotePath): Boolean =
    when (remoteNode) {
      is ProjectViewProjectNode -> true
      is JupyterRemoteNode -> remoteNode.remotePath.isParentForOrEqual(searchedPath)
      else -> false
    }
}
