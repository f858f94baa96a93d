/*
 * Opens the notebook of a running session in a web browser. The updater enables the action only
 * when there is a project, a notebook editor, a running session whose server is cached and is a
 * JupyterlabServer, and a session path without the local-file-on-remote prefix. It also switches
 * the text according to the enabled state. actionPerformed builds the URL from the session's HTTP
 * connection parameters plus a notebooks path, then hands it to BrowserUtil.
 */
package com.intellij.jupyter.py.connections.actions

import com.intellij.ide.BrowserUtil
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.actions.JupyterEditorActionBase
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.helper.editor
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.py.connections.server.JupyterlabServer
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import java.lang.invoke.MethodHandles
import java.net.URI
import org.apache.http.client.utils.URIBuilder

class JupyterOpenNotebookInBrowserAction : JupyterEditorActionBase() {
  private val actionUpdater = JupyterActonUpdater {
      addEnabledAndVisibleProvider { _, e ->
        val project = e.project ?: return@addEnabledAndVisibleProvider false
        val editor = e.editor ?: return@addEnabledAndVisibleProvider false
        val notebook = editor.notebookFileOrNull ?: return@addEnabledAndVisibleProvider false
        // If the base update already hid the action, this provider also rejects it.
        if (!e.presentation.isVisible) return@addEnabledAndVisibleProvider false
        val session = JupyterExecutionManager.getInstance(project, notebook).session ?: return@addEnabledAndVisibleProvider false
        val server = JupyterServers.getInstance().getCachedServer(session.connectionParameters) ?: return@addEnabledAndVisibleProvider false
        // Sessions whose path starts with this prefix are excluded, so only notebooks under the
        // server root get a browser link.
        server is JupyterlabServer && !isItLocalFileConnectedToRemoteServer(session)

      }
      addVisualCustomizer { _, e ->
        val message = if (e.presentation.isEnabled) {
          JupyterPyBundle.message("action.JupyterOpenNotebookInBrowserAction.text")
        } else {
          JupyterPyBundle.message("action.JupyterOpenNotebookInBrowserAction.remote.not.started")
        }
        message
      }

  }

  // The base update runs first; the rules above only narrow an action it leaves visible.
  override fun update(e: AnActionEvent) {
    super.update(e)
    if (e.presentation.isVisible) actionUpdater.update(this, e)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.editor ?: return
    val notebook = editor.notebookFileOrNull ?: return
    val session = JupyterExecutionManager.getInstance(project, notebook).session
    // The session can end between update and the click, so this case only logs a warning and
    // returns.
    if (session == null) {
      LOG.warn("Can't open a notebook since no session is running")
      return
    }
    val url = session.connectionParameters.httpParams.toURI().appendNotebookPath(session.pathFromRoot)
    BrowserUtil.open(url.toASCIIString())
  }

  /**
   * The base path is trimmed of trailing slashes before the notebooks segment is appended, and the
   * rest of the URI is left unchanged. For example, path "/base/" with suffix "a.ipynb" gives
   * "/base/notebooks/a.ipynb", and an empty path gives "/notebooks/a.ipynb".
   */
  private fun URI.appendNotebookPath(suffix: String): URI {
    return URIBuilder(this)
      .setPath(path.trimEnd('/') + "/notebooks/${suffix}")
      .build()
  }

  private fun isItLocalFileConnectedToRemoteServer(session: JupyterNotebookSession): Boolean {
    return session.pathFromRoot.startsWith("localFileConnectedToRemoteServer")
  }

  companion object {
    private val LOG = Logger.getInstance(MethodHandles.lookup().lookupClass())
  }
}
