/*
 * Placeholder leaf shown while a remote node's contents are loading. It shows the platform's
 * loading text in gray with an animated icon. It has no children and never contains a file.
 */
package com.intellij.jupyter.core.jupyter.remote.projectView.node

import com.intellij.CommonBundle
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.JBColor
import java.util.Locale

class JupyterRemoteLoadingNode(
  project: Project,
  remotePath: JupyterRemotePath,
  settings: ViewSettings?,
) : JupyterRemoteNode(project, remotePath, settings) {

  override fun getChildren(): MutableCollection<out AbstractTreeNode<*>> = ArrayList()

  override fun update(presentation: PresentationData) {
    // The shared loading text is lowercased with the default locale and forced gray, so it reads
    // as a status rather than a file name.
    presentation.setPresentableText(CommonBundle.getLoadingTreeNodeText().lowercase(Locale.getDefault()))
    presentation.setForcedTextForeground(JBColor.GRAY)
    // The icon is set on the node itself rather than on the presentation.
    setIcon(AnimatedIcon.Default())
  }

  override fun contains(file: VirtualFile): Boolean = false

  override fun isAlwaysLeaf(): Boolean = true

  companion object {
    /**
     * Copies the project, path and settings of the given node, so the placeholder sits at the same
     * remote path as the node being loaded.
     */
    fun fromNode(node: JupyterRemoteNode): JupyterRemoteLoadingNode = JupyterRemoteLoadingNode(node.project, node.remotePath, node.settings)
  }
}
