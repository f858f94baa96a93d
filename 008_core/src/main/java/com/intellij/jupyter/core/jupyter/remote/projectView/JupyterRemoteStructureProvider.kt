/*
 * Adds one root node per known Jupyter server authority at the top level of the project view and
 * removes ordinary directory nodes backed by remote Jupyter files. The root nodes come from a
 * project-level cache service, which the settings listener clears for a changed authority. For
 * selections that contain remote nodes, it publishes data for delete, navigation, virtual files,
 * new-element actions and copy, cut and paste.
 */
package com.intellij.jupyter.core.jupyter.remote.projectView

import com.intellij.ide.IdeView
import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.TreeStructureProvider
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.IdeViewForProjectViewPane
import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode
import com.intellij.ide.util.DirectoryChooserUtil
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteDirectoryNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteFileNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteLoadingNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNotLoadedNode
import com.intellij.jupyter.core.jupyter.remote.providers.JupyterRemoteCopyPasteProvider
import com.intellij.jupyter.core.jupyter.remote.providers.JupyterRemoteDeleteProvider
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.file.PsiDirectoryFactory

class JupyterRemoteStructureProvider(val project: Project) : TreeStructureProvider, DumbAware {
  override fun modify(parent: AbstractTreeNode<*>,
                      children: MutableCollection<AbstractTreeNode<*>>,
                      settings: ViewSettings?): MutableCollection<AbstractTreeNode<*>> {
    // Only the project root level is changed; every deeper level passes through untouched.
    if (parent !is ProjectViewProjectNode) {
      return children
    }
    val settingsManager = JupyterConnectionSettingsManager.getInstance()
    // Each known authority yields one root node; with no authorities nothing is added.
    val configs = settingsManager.knownAuthorities

    val authorityNodeCache = project.service<JupyterRemoteAuthorityNodeCache>()
    for (authority in configs) {
      // Nodes come from the cache rather than being built here, so repeated tree rebuilds get the
      // same node for an authority until the cache forgets it.
      children.add(authorityNodeCache.getOrCreateRootServerNode(authority, settings))
    }
    // Filtering runs after the server nodes are added, over the whole collection, and removes
    // entries in place.
    return filterOutJupyterServerModules(children)
  }

  override fun uiDataSnapshot(sink: DataSink, selection: Collection<AbstractTreeNode<*>>) {
    val nodes = selection.filterIsInstance<JupyterRemoteNode>()

    // With no remote node selected, nothing is put into the sink.
    if (nodes.isEmpty()) return

    // The delete provider gets the full selection, even when it mixes remote and other nodes.
    sink[PlatformDataKeys.DELETE_ELEMENT_PROVIDER] = JupyterRemoteDeleteProvider(project, selection)

    // The remaining data is only provided when every selected node is a remote node
    if (nodes.size != selection.size) return

    // For two selected remote file nodes, NAVIGATABLE is the first and NAVIGATABLE_ARRAY holds
    // both; the file array below skips nodes whose virtualFile is null.
    sink[CommonDataKeys.NAVIGATABLE] = nodes.firstOrNull()
    sink[CommonDataKeys.NAVIGATABLE_ARRAY] = nodes.toTypedArray()
    sink[PlatformDataKeys.VIRTUAL_FILE] = nodes.firstOrNull()?.virtualFile
    sink[PlatformDataKeys.VIRTUAL_FILE_ARRAY] = nodes.mapNotNull { it.virtualFile }.toTypedArray()
    sink[LangDataKeys.IDE_VIEW] = getIdeView(selection)
    val copyPasteProvider = JupyterRemoteCopyPasteProvider()
    sink[PlatformDataKeys.COPY_PROVIDER] = copyPasteProvider
    sink[PlatformDataKeys.CUT_PROVIDER] = copyPasteProvider
    sink[PlatformDataKeys.PASTE_PROVIDER] = copyPasteProvider
  }

  private fun filterOutJupyterServerModules(
    children: MutableCollection<AbstractTreeNode<*>>): MutableCollection<AbstractTreeNode<*>> {
    // Explicit iterator removal edits the caller's collection in place; the same collection is
    // returned.
    val iter = children.iterator()
    while (iter.hasNext()) {
      val nodeValue = iter.next().value
      if (nodeValue is PsiDirectory && nodeValue.virtualFile is JupyterRemoteVirtualFile) {
        iter.remove()
      }
    }
    return children
  }

  private fun getIdeView(selected: Collection<AbstractTreeNode<*>>): IdeView {
    // The provider's own project is used.
    val currentProject = project
    // The pane is read once, when the view is built, and captured by the delegate below.
    val projectViewPane = ProjectView.getInstance(currentProject).currentProjectViewPane

    val ideView = object : IdeView {
      private val delegate = IdeViewForProjectViewPane { projectViewPane }
      override fun getDirectories(): Array<PsiDirectory> {
        return selected
          .filterIsInstance<JupyterRemoteNode>()
          .mapNotNull {
            // A directory node gives its own file; file and loading nodes give their parent's
            // file, cast to a directory node, so their parent must be one; not-loaded nodes give
            // nothing.
            when (it) {
              is JupyterRemoteDirectoryNode -> it.getVirtualFile()
              is JupyterRemoteFileNode, is JupyterRemoteLoadingNode -> (it.parent as JupyterRemoteDirectoryNode).virtualFile
              is JupyterRemoteNotLoadedNode -> null
            }
          }
          .let {
            // Each remote virtual file is wrapped as a PsiDirectory for new-element actions.
            val instance = PsiDirectoryFactory.getInstance(currentProject)
            it.map { instance.createDirectory(it) }
          }.toTypedArray()
      }

      override fun getOrChooseDirectory(): PsiDirectory? {
        // The platform utility picks from the directories returned by getDirectories above.
        return DirectoryChooserUtil.getOrChooseDirectory(this)
      }

      override fun selectElement(element: PsiElement) {
        // Selection is handled by the project view pane captured when this view was built.
        delegate.selectElement(element)
      }
    }
    return ideView
  }
}
