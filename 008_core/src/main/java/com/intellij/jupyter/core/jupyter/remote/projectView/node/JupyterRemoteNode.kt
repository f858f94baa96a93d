/*
 * Base project-view node for a path on a remote Jupyter server, labelled with the path's name or
 * authority. Its virtual file comes from a cache lookup in the remote file system by that path,
 * and matching, containment and sorting are all decided from the remote path.
 */
package com.intellij.jupyter.core.jupyter.remote.projectView.node

import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.PsiFileNode
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import java.io.File

sealed class JupyterRemoteNode(
  project: Project,
  val remotePath: JupyterRemotePath,
  settings: ViewSettings?
): ProjectViewNode<String>(project, remotePath.nameOrAuthority, settings) {
  override fun getVirtualFile(): VirtualFile? {
    return JupyterRemoteFileSystem.getInstance().findCachedFileByPath(remotePath)
  }

  override fun canRepresent(element: Any?): Boolean {
    val psiFile = element as? PsiFile ?: return false
    val remoteFile = psiFile.virtualFile as? JupyterRemoteVirtualFile ?: return false

    // Matches only PSI files backed by a remote virtual file whose path equals this node's path;
    // any other element gives false.
    return remoteFile.remotePath == remotePath
  }

  override fun contains(file: VirtualFile): Boolean {
    // True for this node's own path and for paths beneath it.
    return file is JupyterRemoteVirtualFile && remotePath.isParentForOrEqual(file.remotePath)
  }

  override fun getCacheableFile(): VirtualFile? = null

  override fun getTypeSortKey(): Comparable<*>? {
    val fileName = remotePath.name
    val extension = File(fileName).extension

    // For "demo.ipynb" the extension is "ipynb", so nodes group by extension; a name without a dot
    // gives an empty extension and a null key.
    return if (extension.isNotEmpty()) PsiFileNode.ExtensionSortKey(extension) else null
  }
}
