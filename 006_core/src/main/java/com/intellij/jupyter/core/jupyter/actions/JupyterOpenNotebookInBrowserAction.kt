/*
 * Builds a browser URL for the notebook open in the current editor and opens it. For a remote
 * notebook, the URL comes from the saved connection settings that match the remote path's
 * authority. For a local one, it comes from the server of the running notebook session. In both
 * cases "/notebooks/" plus the notebook path is appended to the server URI, and the auth handler
 * turns the result into a shareable URI. update enables the action under the same conditions
 * actionPerformed needs, and its label explains why the action is disabled.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.ide.BrowserUtil
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import org.apache.http.client.utils.URIBuilder
import java.lang.invoke.MethodHandles
import java.net.URI

class JupyterOpenNotebookInBrowserAction : JupyterEditorActionBase() {

  override fun update(event: AnActionEvent) {
    val project = event.project ?: return
    val editor = event.getEditor() ?: return
    val notebook = editor.getNotebookFileOrNull() ?: return
    super.update(event)
    // super.update may hide the action, and in that case the enabled state and text are left as
    // they are.
    if (!event.presentation.isVisible) return

    val jupyterRuntimeService = JupyterRuntimeService.getInstance(project)
    val session = jupyterRuntimeService.getNotebookSession(notebook)
    // Remote notebooks stay enabled without a session because their URL needs only the connection
    // settings.
    event.presentation.isEnabled = isRemote(notebook) || session != null
    event.presentation.text = when {
      event.presentation.isEnabled -> JupyterBundle.message("action.JupyterOpenNotebookInBrowserAction.text")
      isRemote(notebook) -> JupyterBundle.message("action.JupyterOpenNotebookInBrowserAction.remote.not.started")
      else -> JupyterBundle.message("action.JupyterOpenNotebookInBrowserAction.local.not.started")
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getEditor() ?: return
    val notebook = editor.getNotebookFileOrNull() ?: return

    val shareUrl: URI?
    if (isRemote(notebook)) {
      val remotePath = (notebook.originFile as JupyterRemoteVirtualFile).remotePath
      val connectionSettings = JupyterConnectionParametersSettings.getInstance(project).getConnectionSettingsForAuthority(remotePath.authority)
      // If no settings match the authority, shareUrl stays null and no browser opens.
      shareUrl = connectionSettings?.let {
        it.authHandler.shareableUrl(appendNotebookPath(it.uri, remotePath.jupyterPath))
      }
    }
    else {
      val jupyterRuntimeService = JupyterRuntimeService.getInstance(project)
      val session = jupyterRuntimeService.getNotebookSession(notebook)
      if (session == null) {
        LOG.warn("Can't open a notebook since no session is running")
        return
      }
      val connectionParameters = session.jupyterServer.connectionParameters
      // pathFromRoot is the notebook's path relative to the server root, so it follows
      // "/notebooks/".
      shareUrl = connectionParameters.authHandler.shareableUrl(appendNotebookPath(connectionParameters.location.uri, session.pathFromRoot))
    }
    // toASCIIString percent-encodes any non-ASCII characters before the URL is handed to the
    // browser.
    shareUrl?.let { BrowserUtil.open((it.toASCIIString())) }
  }

  /**
   * Example: the base path "/user/x/" with suffix "dir/a.ipynb" gives
   * "/user/x/notebooks/dir/a.ipynb", and the base path "/" gives "/notebooks/dir/a.ipynb".
   * Trimming the trailing slash avoids a double slash, and URIBuilder keeps the host, port and
   * query.
   */
  private fun appendNotebookPath(notebookUri: URI, suffix: String): URI =
    URIBuilder(notebookUri).setPath("${notebookUri.path.trimEnd('/')}/notebooks/$suffix").build()

  private fun isRemote(jupyterFile: BackedNotebookVirtualFile): Boolean =
    !jupyterFile.originFile.isInLocalFileSystem

  companion object {
    /**
     * lookupClass returns this class, so the logger is named after it.
     */
    private val LOG = Logger.getInstance(MethodHandles.lookup().lookupClass())
  }
}
