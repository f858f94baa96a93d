/*
 * Opens the notebook shown in the current editor in a web browser through its Jupyter server. The
 * update step enables the action when the notebook's origin file lies outside the local file
 * system or the runtime service has a session for it, and shows a not-started message otherwise.
 * The perform step looks the session up again, because it may have ended since the update, and
 * needs one in every case. The address is built from the session's HTTP connection parameters plus
 * its path from root.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.ide.BrowserUtil
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.editor
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import java.lang.invoke.MethodHandles
import java.net.URI
import org.apache.http.client.utils.URIBuilder

class JupyterOpenNotebookInBrowserAction : JupyterEditorActionBase() {
  companion object {
    private val LOG = Logger.getInstance(MethodHandles.lookup().lookupClass())
  }

  override fun update(event: AnActionEvent) {
    val project = event.project ?: return
    val editor = event.editor ?: return
    val jupyterFile = editor.notebookFileOrNull ?: return
    super.update(event)
    // If the base update left the action hidden, the session lookup is skipped.
    if (!event.presentation.isVisible) return
    val notebookSession = JupyterRuntimeService.getInstance(project).getSession(jupyterFile)
    event.presentation.isEnabled = jupyterFile.isRemote() || notebookSession != null
    event.presentation.text = if (event.presentation.isEnabled) JupyterBundle.message("action.JupyterOpenNotebookInBrowserAction.text")
    else JupyterBundle.message("action.JupyterOpenNotebookInBrowserAction.remote.not.started")
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.editor ?: return
    val jupyterFile = editor.notebookFileOrNull ?: return
    val session = JupyterRuntimeService.getInstance(project).getSession(jupyterFile) ?: run {
      // Just for safety, if the state of the notebook changes between `update` and `performed`
      // We will have a log message at least
      LOG.warn("Can't open a notebook since no session is running")
      return
    }
    val uri = session.connectionParameters.httpParams.toURI().appendNotebookPath(session.pathFromRoot)
    // toASCIIString percent-encodes any non-ASCII characters in the notebook path before the
    // string goes to the browser.
    BrowserUtil.open(uri.toASCIIString())
  }

  private fun URI.appendNotebookPath(suffix: String): URI {
    val builder = URIBuilder(this)
    // Trimming the trailing slash avoids a double slash. For example, base path "/lab/" with
    // suffix "dir/a.ipynb" gives "/lab/notebooks/dir/a.ipynb", and a root path "/" gives
    // "/notebooks/dir/a.ipynb". Host, port and query come from the original URI.
    return builder.setPath(path.trimEnd('/') + "/notebooks/" + suffix).build()
  }

  private fun BackedNotebookVirtualFile.isRemote(): Boolean {
    return !originFile.isInLocalFileSystem
  }
}
