/*
 * Placeholder child shown under a server node that is not connected, drawn as a gray leaf with a
 * "not loaded" label; activating it starts the server's connection.
 */
package com.intellij.jupyter.core.jupyter.remote.projectView.node

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.JBColor

class JupyterRemoteNotLoadedNode(val serverNode: JupyterRemoteServerNode): JupyterRemoteNode(
  serverNode.project, serverNode.remotePath.resolve("loading"), serverNode.settings
) {
  override fun update(presentation: PresentationData) {
    presentation.presentableText = JupyterRemoteBundle.message("jupyter.server.node.not.loaded")
    presentation.forcedTextForeground = JBColor.GRAY
  }

  override fun navigate(requestFocus: Boolean) {
    // Delegates to the server node, which connects in the background and reloads its children when
    // its state changes.
    serverNode.checkAndConnect()
  }

  override fun canNavigate(): Boolean {
    return true
  }

  override fun getChildren(): Collection<AbstractTreeNode<*>> {
    return mutableListOf()
  }

  override fun contains(file: VirtualFile): Boolean {
    // Claims no files, even though its path lies under the server's path.
    return false
  }

  override fun isAlwaysLeaf(): Boolean {
    return true
  }

  companion object {
    fun forServerNode(node: JupyterRemoteServerNode): JupyterRemoteNotLoadedNode {
      return JupyterRemoteNotLoadedNode(node)
    }
  }
}
