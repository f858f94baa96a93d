/*
 * Fills in the presentation of the kernel management action by acting as a visitor over the three
 * kinds of notebook runtime settings. Offline settings enable the action only when the current
 * server reports kernel specs. Session-backed settings always make it enabled and visible. Each
 * branch shows the kernel's display name as the action text. The icon shows live kernel state only
 * once a managed server has started, or for a plain session; otherwise it shows the not-connected
 * icon.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookOfflineSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.ManagedJupyterServerNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerState
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStopped
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Each visit writes text, icon and enablement into the presentation of the event passed in here,
 * so an instance is bound to that one event.
 */
internal class JupyterKernelManagementActionUpdateClosure(
  private val project: Project,
  private val virtualFile: VirtualFile?,
  private val e: AnActionEvent
) : JupyterNotebookRuntimeSettings.Visitor<Unit> {
  override fun visit(settings: JupyterNotebookOfflineSettings) {
    val kernelSpecs = getKernelSpecsForCurrentConnectionParameters(project, virtualFile)
    // Only enablement is set here and visibility is left unchanged. For example, a null or empty
    // spec list gives false.
    e.presentation.isEnabled = kernelSpecs != null && kernelSpecs.isNotEmpty()
    e.presentation.text = settings.kernelSpec.displayName
    e.presentation.icon = serverNotConnected
  }

  override fun visit(settings: JupyterNotebookSessionSettings) {
    updatePresentationUsingSessionParameters(settings.session)
  }

  override fun visit(settings: ManagedJupyterServerNotebookSessionSettings) {
    // Managed servers carry their own lifecycle state. Only JupyterServerStarted reads the kernel
    // client's execution state. Stopped, Starting and Finished show the not-connected icon.
    settings.jupyterServerExecution.state.accept(object : JupyterServerState.Visitor<Unit> {
      override fun visit(state: JupyterServerStopped) {
        updatePresentationUsingNotStartedSessionParameters(settings.session)
      }

      override fun visit(state: JupyterServerStarting) {
        updatePresentationUsingNotStartedSessionParameters(settings.session)
      }

      override fun visit(state: JupyterServerStarted) {
        updatePresentationUsingSessionParameters(settings.session)
      }

      override fun visit(state: JupyterServerFinished) {
        updatePresentationUsingNotStartedSessionParameters(settings.session)
      }
    })
  }

  private fun updatePresentationUsingSessionParameters(session: JupyterNotebookSession) {
    e.presentation.isEnabledAndVisible = true
    e.presentation.text = session.kernelSpec.displayName
    // When executionState is null, the safe call skips getIcon, so the icon becomes null rather
    // than the unknown-state icon.
    e.presentation.icon = session.kernelClient.executionState?.getIcon()
  }

  /**
   * Used while the managed server is not running. The session's kernel spec name is still shown,
   * but the kernel client is not consulted.
   */
  private fun updatePresentationUsingNotStartedSessionParameters(session: JupyterNotebookSession) {
    e.presentation.isEnabledAndVisible = true
    e.presentation.text = session.kernelSpec.displayName
    e.presentation.icon = serverNotConnected
  }
}
