/*
 * Represents a remote file in the project view as a leaf whose label and icon come from the file
 * type matched by its name. A notebook with a cached session on a JupyterServerEx server gets the
 * running-notebook icon instead. Navigating downloads the file from the server in a cancellable
 * background task, then opens it in an editor on the EDT.
 */
package com.intellij.jupyter.core.jupyter.remote.projectView.node

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerEx
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.jupyterServer
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JupyterRemoteFileNode(
  project: Project,
  remotePath: JupyterRemotePath,
  settings: ViewSettings?,
) : JupyterRemoteNode(project, remotePath, settings) {
  /**
   * When the path has no name, update leaves the presentation empty.
   */
  val fileName: String? = remotePath.name

  override fun getChildren(): MutableCollection<out AbstractTreeNode<*>> = ArrayList()

  override fun update(presentation: PresentationData) {
    fileName?.let { name ->
      presentation.setPresentableText(name)
      FileTypeRegistry.getInstance().getFileTypeByFileName(name).let {
        // Example: a notebook name resolves to JupyterFileType, which shows the running icon if a
        // session is cached and otherwise the type's own icon.
        presentation.setIcon(if (it is JupyterFileType && isRunningNotebook()) JupyterCoreIcons.JupyterNotebookRunning else it.icon)
      }
    }
  }

  private fun isRunningNotebook(): Boolean {
    // A missing virtual file or a server that is not JupyterServerEx both count as not running;
    // only the presence of a cached session is checked.
    val file = virtualFile ?: return false
    val serverEx = remotePath.jupyterServer as? JupyterServerEx ?: return false
    val sessionCached = serverEx.sessionManager.getCachedSessionForFile(file)
    return sessionCached != null
  }

  override fun canNavigate(): Boolean = true

  override fun canNavigateToSource(): Boolean = true

  override fun navigate(requestFocus: Boolean) {
    // The work runs in the background because syncing fetches the file from the server.
    launchBackground {
      val title = JupyterRemoteBundle.message("open.file.progress.title", remotePath.nameOrAuthority)
      withBackgroundProgress(project, title, true) {
        // A null sync result ends the task quietly, so no editor opens.
        val remoteVirtualFile = JupyterRemoteFileSystem.getInstance().syncFileFromServer(remotePath) ?: return@withBackgroundProgress
        // Opening an editor has to run on the EDT, so control switches back there after the
        // background download.
        withContext(Dispatchers.EDT) {
          FileEditorManagerEx.getInstanceEx(project).openFile(remoteVirtualFile, true)
        }
      }
    }
  }

  override fun isAlwaysLeaf(): Boolean = true
}
