/*
 * Refreshes a set of remote Jupyter project-view nodes from the server in two passes. reloadNodes
 * first invalidates and reloads the children under each node's remote path. It then re-syncs every
 * open editor file lying at or under any of those paths, and finally posts an info notification.
 * Each pass reports sequential progress with one step per item, titled with that item's full
 * remote path.
 */
package com.intellij.jupyter.core.jupyter.remote

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.projectView.JupyterRemoteNodeAsyncChildrenLoader
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.platform.util.progress.reportSequentialProgress

class JupyterRemoteNodeReloader(private val project: Project) : Disposable.Default {
  /**
   * Order matters: structure is reloaded before open files are synced, and the notification is
   * posted once both passes have returned.
   */
  suspend fun reloadNodes(nodes: Collection<JupyterRemoteNode>) {
    reloadStructure(nodes)
    reloadFiles(nodes)

    JupyterNotification.notifyRfsInfo(
        project,
        JupyterRemoteBundle.message("Jupyter.remote.reload.file.from.server.all.files.are.up.to.date"),
    )
  }

  private suspend fun reloadStructure(nodes: Collection<JupyterRemoteNode>) {
    // The progress total equals the node count, so each itemStep advances one of nodes.size units.
    reportSequentialProgress(nodes.size) { reporter ->
      nodes.forEach { node ->
        val itemTitle = JupyterRemoteBundle.message(
            "Jupyter.remote.reload.file.from.server.progress.item.title",
            node.remotePath.fullPath,
        )
        reporter.itemStep(itemTitle) {
          JupyterRemoteNodeAsyncChildrenLoader.getInstance(node.project).invalidateAndReloadPath(node.remotePath)
        }
      }
    }
  }

  private suspend fun reloadFiles(nodes: Collection<JupyterRemoteNode>) {
    // Only files of type JupyterRemoteVirtualFile are kept; editors showing any other file are
    // dropped here.
    val openedRemoteFiles = FileEditorManager.getInstance(project).allEditors.asSequence().map { editor -> editor.file }.filterIsInstance<JupyterRemoteVirtualFile>().toList()
    val pathsForRefresh = nodes.asSequence().map { it.remotePath }.toList()
    // Only opened files located at or under one of the reloaded paths need syncing
    val filesToUpdate = openedRemoteFiles.asSequence().filter { file ->
      pathsForRefresh.any { it.isParentForOrEqual(file.remotePath) }
    }.toList()

    // For example, with one node at /a and open files /a/x.ipynb and /b/y.ipynb, only /a/x.ipynb
    // is synced, giving one progress step.
    reportSequentialProgress(filesToUpdate.size) { reporter ->
      filesToUpdate.forEach { file ->
        val itemTitle = JupyterRemoteBundle.message(
            "Jupyter.remote.reload.file.from.server.progress.item.title",
            file.remotePath.fullPath,
        )
        reporter.itemStep(itemTitle) {
          JupyterRemoteFileSystem.getInstance().syncFileFromServer(file.remotePath)
        }
      }
    }
  }
}
