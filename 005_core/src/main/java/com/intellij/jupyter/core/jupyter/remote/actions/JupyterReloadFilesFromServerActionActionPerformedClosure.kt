/*
 * Reloads a given list of remote file nodes from the server inside a background progress task for
 * the project. A JupyterRemoteNodeReloader built for the project does the reload, and any
 * throwable raised during it is caught and shown to the user as an error notification.
 */
package com.intellij.jupyter.core.jupyter.remote.actions

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.JupyterRemoteNodeReloader
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.CoroutineScope

internal class JupyterReloadFilesFromServerActionActionPerformedClosure(
  private val project: Project,
  private val fileNodes: List<JupyterRemoteNode>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // A new reloader is created on each invocation and is tied to the project this closure was
    // given.
    val remoteNodeReloader = JupyterRemoteNodeReloader(project)
    // The title comes from the resource bundle, and the true argument lets the user cancel the
    // progress.
    withBackgroundProgress(project, JupyterRemoteBundle.message("Jupyter.remote.reload.file.from.server.progress.title"), true) {
      try {
        // All nodes go to the reloader in a single call, so an exception that escapes it produces
        // one notification for the whole list.
        remoteNodeReloader.reloadNodes(fileNodes)
      }
      catch (t: Throwable) {
        // Any reload failure is reported to the user instead of propagating
        JupyterNotification.notifyRfsError(project,
                                           JupyterRemoteBundle.message("Jupyter.remote.reload.file.from.server.error"),
                                           false, t)
      }
    }
  }
}
