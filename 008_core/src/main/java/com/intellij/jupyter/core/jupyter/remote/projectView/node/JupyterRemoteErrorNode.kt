/*
 * Shows an error message as a leaf in the remote project view. The message is both the node value
 * and its red text, shown with a fatal-error icon. The node has no children and never claims a
 * file.
 */
package com.intellij.jupyter.core.jupyter.remote.projectView.node

import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.ide.util.treeView.PresentableNodeDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.SimpleTextAttributes

class JupyterRemoteErrorNode(
  project: Project,
  val message: String,
  settings: ViewSettings?,
) : ProjectViewNode<String>(project, message, settings) {

  override fun getChildren(): MutableCollection<out AbstractTreeNode<*>> = ArrayList()

  override fun update(presentation: PresentationData) {
    presentation.addText(PresentableNodeDescriptor.ColoredFragment(message, message, SimpleTextAttributes.ERROR_ATTRIBUTES))
    presentation.setIcon(AllIcons.Ide.FatalError)
  }

  override fun contains(file: VirtualFile): Boolean = false

  /**
   * As a permanent leaf, the node is never expanded and its empty children are not requested.
   */
  override fun isAlwaysLeaf(): Boolean = true
}
