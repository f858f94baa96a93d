/*
 * Finds Jupyter servers running on the local machine and lets the user pick one, returning the
 * chosen DiscoveredServer or null. The search runs on a background dispatcher inside a modal
 * progress. UI work then switches to the EDT: a combo-box dialog when servers exist, or an info
 * message when none do. The caller blocks until the progress and any dialog finish.
 */
package com.intellij.jupyter.py.connections.configurable.ui

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.py.connections.server.discover.DiscoveredServer
import com.intellij.jupyter.py.connections.server.discover.JupyterLocalServerDiscoverer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.panel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object JupyterDiscoveredServerChooser {
  fun discoverAndChoose(project: Project, disposable: Disposable? = null): DiscoveredServer? {
    // Blocks the caller behind a modal progress; the lambda's last expression becomes the
    // function's result.
    return runWithModalProgressBlocking(project, JupyterRemoteBundle.message("Jupyter.server.settings.discover.local.servers.progress.title")) {
      // Discovery runs off the EDT; a null result becomes an empty list, so the no-servers branch
      // handles it.
      val servers = withContext(Dispatchers.Default) {
        JupyterLocalServerDiscoverer.getInstance(project).discover().orEmpty()
      }
      if (servers.isNotEmpty()) {
        withContext(Dispatchers.EDT) {
          val builder = DialogBuilder()
          builder.addOkAction()
          builder.addCancelAction()
          // Attaching the caller's disposable ties its lifetime to the dialog.
          if (disposable != null)
            builder.addDisposable(disposable)

          // Starts with the first server selected; isNotEmpty above guarantees first() cannot
          // throw. bindItem keeps this property in sync with the combo box.
          val selectedServer = AtomicProperty(servers.first())
          builder.title(JupyterRemoteBundle.message("Jupyter.server.settings.discover.local.servers.dialog.title"))
          builder.centerPanel(
            panel {
              row(JupyterRemoteBundle.message("Jupyter.server.settings.discover.local.servers.dialog.server.label")) {
                comboBox(
                  servers,
                  SimpleListCellRenderer.create { label, value, _ ->
                    label.text = "${value?.uri} (${value?.path})"
                  }
                ).bindItem(selectedServer)
              }
            }
          )

          // showAndGet returns true only for OK, so Cancel or closing the dialog gives null.
          if (builder.showAndGet()) selectedServer.get()
          else null
        }
      } else {
        withContext(Dispatchers.EDT) {
          Messages.showInfoMessage(
            project,
            JupyterRemoteBundle.message("Jupyter.server.settings.discover.local.servers.no.servers.found.message"),
            JupyterRemoteBundle.message("Jupyter.server.settings.discover.local.servers.no.servers.found.title")
          )
        }
        // With no servers found, the user sees the message and the function returns null.
        null
      }
    }
  }
}
