/*
 * Resolves the Jupyter runtime of the notebook in an action event's context, then narrows it to a
 * session and the kernel's execution state. Each step gives null when a link is missing: no
 * project, no notebook file, a runtime without a session, or no kernel client.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettingsWithSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.openapi.actionSystem.AnActionEvent

internal fun AnActionEvent.getJupyterNotebookRuntimeSettings(): JupyterNotebookRuntimeSettings? {
  val project = project ?: return null
  val service = JupyterRuntimeService.getInstance(project)
  return service.getRuntime(getNotebookFile()?.file ?: return null)
}

internal val AnActionEvent.notebookSession: JupyterNotebookSession?
  get() = getJupyterNotebookRuntimeSettings()?.let { it as? JupyterNotebookRuntimeSettingsWithSession }?.session


internal val AnActionEvent.kernelState: JupyterExecutionState?
  get() = notebookSession?.kernelClient?.executionState
