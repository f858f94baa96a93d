/*
 * Opens the notebook of the current editor in a web browser, through the page served by the
 * notebook's running Jupyter server. The updater lets the action be enabled only when a session
 * exists for the file and that session is not a local file attached to a remote server; the label
 * then changes to match. actionPerformed looks up the session again, builds the server URI with
 * the notebook path appended, and passes it to the browser.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.ide.BrowserUtil
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import java.lang.invoke.MethodHandles
import java.net.URI
import org.apache.http.client.utils.URIBuilder

class JupyterOpenNotebookInBrowserAction : JupyterEditorActionBase() {
  companion object {
    private val LOG = Logger.getInstance(MethodHandles.lookup().lookupClass())
  }

  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater().derive {
      // Missing project, editor or notebook file makes the action disabled and hidden.
      addEnabledAndVisibleProvider { action, event ->
        val project = event.project ?: return@addEnabledAndVisibleProvider false

        val editor = event.getEditor() ?: return@addEnabledAndVisibleProvider false
        val jupyterFile = editor.getNotebookFileOrNull() ?: return@addEnabledAndVisibleProvider false
        // A presentation that is already hidden at this point stays disabled, so hiding by earlier
        // providers is kept.
        if (!event.presentation.isVisible) return@addEnabledAndVisibleProvider false

        // Enabled only when a session exists and its path does not carry the
        // local-file-on-remote-server prefix.
        val notebookSession = JupyterRuntimeService.getInstance(project).getNotebookSession(jupyterFile)
        (notebookSession != null && !notebookSession.isItLocalFileConnectedToRemoteServer())

      }

      // The label depends on the enabled flag: the normal text when enabled, otherwise a message
      // about the session not being started.
      addVisualCustomizer { action, event ->
        if (event.presentation.isEnabled) {
          JupyterBundle.message("action.JupyterOpenNotebookInBrowserAction.text")
        }
        else {
          JupyterBundle.message("action.JupyterOpenNotebookInBrowserAction.remote.not.started")
        }
      }
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getEditor() ?: return
    val jupyterFile = editor.getNotebookFileOrNull() ?: return

    // The session can end between update and click, so a missing session is logged and nothing
    // opens.
    val session = JupyterRuntimeService.getInstance(project).getNotebookSession(jupyterFile) ?: run {
      LOG.warn("Can't open a notebook since no session is running")
      return
    }

    // The base URI comes from the server's HTTP connection parameters, and the session's
    // root-relative path is added as the notebook location.
    val uri = session.jupyterServer.connectionParameters.httpParams.toURI().appendNotebookPath(session.pathFromRoot)
    BrowserUtil.open(uri.toASCIIString())
  }


  /**
   * Trailing slashes are trimmed before the join: a base path "/root/" with suffix "a.ipynb"
   * becomes "/root/notebooks/a.ipynb", and an empty base path gives "/notebooks/a.ipynb".
   */
  private fun URI.appendNotebookPath(suffix: String): URI = URIBuilder(this)
    .setPath("${this.path.trimEnd('/')}/notebooks/$suffix") //currently: <ip>:<port>/<rootDir>/notebooks/<filePathFromRootDir>
    .build()

  private fun BackedNotebookVirtualFile.isRemote() = !originFile.isInLocalFileSystem

  /**
   * Such sessions are marked only by this literal prefix on pathFromRoot.
   */
  private fun JupyterNotebookSession.isItLocalFileConnectedToRemoteServer() = pathFromRoot.startsWith("localFileConnectedToRemoteServer")
}
