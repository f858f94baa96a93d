/*
 * Represents a remote Jupyter directory in the project view tree. Its children come from the
 * project-level async loader, and it shows the node's value with a folder icon. It contains any
 * remote virtual file whose path is at or below its own. Weight and sort order put folders first
 * when the folders-on-top setting is on, and otherwise fall back to the parent node's behavior;
 * the root node keeps the base weight.
 */
package com.intellij.jupyter.core.jupyter.remote.projectView.node

import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.NodeSortOrder
import com.intellij.ide.projectView.NodeSortSettings
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.ProjectViewState
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.core.jupyter.remote.projectView.JupyterRemoteNodeAsyncChildrenLoader
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class JupyterRemoteDirectoryNode(
  project: Project,
  remotePath: JupyterRemotePath,
  settings: ViewSettings?,
) : JupyterRemoteNode(project, remotePath, settings) {
  /**
   * Subclasses can override this to true so the root skips the folder weight even when folders are
   * kept on top.
   */
  open val isRootNode: Boolean = false

  override fun getChildren(): List<AbstractTreeNode<*>> {
      // Listing is delegated to the project-level async loader, which is given this node.
      return JupyterRemoteNodeAsyncChildrenLoader.getInstance(project).getChildren(this)
  }

  override fun update(presentation: PresentationData) {
    presentation.setPresentableText(value)
    presentation.setIcon(AllIcons.Nodes.Folder)
  }

  override fun contains(file: VirtualFile): Boolean {
    // Files from other file systems never match; for remote files the check is path ancestry, so a
    // directory also contains itself.
    val filePath = ((file as? JupyterRemoteVirtualFile)?.remotePath ?: return false)
    return remotePath.isParentForOrEqual(filePath)
  }

  override fun getWeight(): Int {
    // The project-wide flag is read on every call, so toggling it affects the next sort without
    // rebuilding nodes.
    return if (ProjectViewState.getInstance(project).foldersAlwaysOnTop && !isRootNode) FOLDER_WEIGHT
    else super<JupyterRemoteNode>.getWeight()
  }

  override fun getSortOrder(settings: NodeSortSettings): NodeSortOrder {
    return if (settings.isFoldersAlwaysOnTop) NodeSortOrder.FOLDER
    else super<JupyterRemoteNode>.getSortOrder(settings)
  }

  private companion object {
    const val FOLDER_WEIGHT = 20
  }
}
