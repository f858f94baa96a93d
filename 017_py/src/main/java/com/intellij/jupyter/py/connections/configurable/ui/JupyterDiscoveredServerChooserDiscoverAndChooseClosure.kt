/*
 * Acts as a suspend function that finds local Jupyter servers off the UI thread and then lets the
 * user pick one on the EDT. Discovery can return null or an empty list, and each case shows its
 * own info message and returns null. Otherwise a modal dialog lists the servers, and the chosen
 * server is returned only when the user confirms.
 */
package com.intellij.jupyter.py.connections.configurable.ui

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.py.connections.server.discover.DiscoveredServer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBLabel
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.panel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Discovers local Jupyter servers and shows a dialog for choosing one of them.
 */
internal class JupyterDiscoveredServerChooserDiscoverAndChooseClosure(
  private val project: Project,
  private val disposable: Disposable?,
) : suspend (CoroutineScope) -> DiscoveredServer? {

  override suspend fun invoke(scope: CoroutineScope): DiscoveredServer? {
    // Discovery runs on the Default dispatcher. A null result is handled apart from an empty list.
    val servers = withContext(Dispatchers.Default, JupyterDiscoveredServerChooserDiscoverAndChooseServersClosure1x1(project))
    when {
      servers == null -> {
        // Message dialogs are Swing UI, so they must run on the EDT.
        withContext(Dispatchers.EDT) {
          Messages.showInfoMessage(
            project,
            JupyterRemoteBundle.message("Jupyter.server.settings.discover.local.servers.no.sdk.found.message"),
            JupyterRemoteBundle.message("Jupyter.server.settings.discover.local.servers.no.servers.found.title")
          )
        }
        return null
      }
      servers.isEmpty() -> {
        withContext(Dispatchers.EDT) {
          Messages.showInfoMessage(
            project,
            JupyterRemoteBundle.message("Jupyter.server.settings.discover.local.servers.no.servers.found.message"),
            JupyterRemoteBundle.message("Jupyter.server.settings.discover.local.servers.no.servers.found.title")
          )
        }
        return null
      }
    }
    return withContext(Dispatchers.EDT) {
      val dialogBuilder = DialogBuilder()
      dialogBuilder.addOkAction()
      dialogBuilder.addCancelAction()
      // When a disposable is supplied, the dialog's lifetime is tied to it.
      disposable?.let {
        dialogBuilder.addDisposable(it)
      }
      // The earlier checks ensure the list is non-null and non-empty, so first() cannot fail, and
      // the first server starts selected.
      val selectedServer: AtomicProperty<DiscoveredServer?> = AtomicProperty(servers!!.first())
      dialogBuilder.title(JupyterRemoteBundle.message("Jupyter.server.settings.discover.local.servers.dialog.title"))
      dialogBuilder.centerPanel(panel {
        row(JupyterRemoteBundle.message("Jupyter.server.settings.discover.local.servers.dialog.server.label")) {
          // Each entry shows the URI followed by the path in parentheses, and the combo selection
          // is bound to selectedServer.
          comboBox(servers!!,
                   SimpleListCellRenderer.create { label: JBLabel, server: DiscoveredServer?, _: Int ->
                     label.text = "${server?.uri} (${server!!.path})"
                   }).bindItem(selectedServer)
        }
      })
      // OK returns the selected server, while Cancel or closing the dialog returns null.
      if (dialogBuilder.showAndGet()) selectedServer.get() else null
    }
  }
}
