/*
 * Derives a notebook's runtime details from an action event. The project and notebook file lead to
 * runtime settings, the settings lead to a session, and the session's internal client leads to the
 * kernel state. Each step yields null when its input is missing, so callers get null rather than
 * an error.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterKernelState
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettingsWithSession
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.openapi.actionSystem.AnActionEvent

fun AnActionEvent.getJupyterNotebookRuntimeSettings(): JupyterNotebookRuntimeSettings? {
  val project = this.project ?: return null
  val jupyterRuntimeService = JupyterRuntimeService.getInstance(project)
  // Null when the event carries no notebook file; otherwise whatever the runtime service returns
  // for that file.
  return notebookFile?.file?.let { notebookFile ->
    jupyterRuntimeService.getRuntime(notebookFile)
  }
}

/**
 * Settings that are not the with-session kind give null here.
 */
val AnActionEvent.notebookSession: JupyterNotebookSession?
  get() = (getJupyterNotebookRuntimeSettings() as? JupyterNotebookRuntimeSettingsWithSession)?.session

val AnActionEvent.kernelState: JupyterKernelState?
  get() = notebookSession?.internalClient?.executionState
