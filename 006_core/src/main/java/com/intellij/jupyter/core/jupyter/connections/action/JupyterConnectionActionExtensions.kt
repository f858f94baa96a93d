/*
 * Extension helpers that read a notebook's runtime state from an AnActionEvent for actions.
 * Runtime settings come from the project's JupyterRuntimeService, keyed by the notebook's backing
 * virtual file. notebookSession and kernelState narrow those settings to the session and its
 * kernel execution state, giving null at the first missing link. hasActiveSession instead asks the
 * JupyterExecutionManager for the project and notebook file.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterKernelState
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettingsWithSession
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Gets Jupyter runtime settings to the notebook file of this event.
 */
internal fun AnActionEvent.getJupyterNotebookRuntimeSettings(): JupyterNotebookRuntimeSettings? {
  val project = this.project ?: return null
  val jupyterRuntimeService = JupyterRuntimeService.getInstance(project)
  val notebookFile = this.getNotebookFile() ?: return null
  // A notebook file without a backing file yields null instead of a lookup.
  val virtualFile = notebookFile.file ?: return null
  return jupyterRuntimeService.getRuntime(virtualFile)
}

internal val AnActionEvent.notebookSession: JupyterNotebookSession?
  get() = this.getJupyterNotebookRuntimeSettings()?.let {
    // Only the WithSession subtype carries a session. Other runtime settings make the property
    // null.
    it as? JupyterNotebookRuntimeSettingsWithSession
  }?.session

internal val AnActionEvent.kernelState: JupyterKernelState?
  get() = this.notebookSession?.kernelClient?.executionState

internal fun AnActionEvent.hasActiveSession(): Boolean {
  val project = this.project ?: return false
  val notebookFile = this.getNotebookFile() ?: return false
  return JupyterExecutionManager.getInstance(project, notebookFile).hasSession()
}
