/*
 * Hooks Jupyter notebooks into Python runtime completion: runtime state comes from the project's
 * JupyterEnvironmentStore, and candidate retrieval is handed to the project-level
 * DsRuntimeCompletionRetrievalService, each looked up anew per call.
 */
package com.intellij.jupyter.py.editor.completion

import com.intellij.jupyter.py.environment.stores.JupyterEnvironmentStore
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.python.codeInsight.completion.AbstractRuntimeCompletionContributor
import com.jetbrains.python.codeInsight.completion.PyRuntimeCompletionRetrievalService
import com.jetbrains.python.debugger.state.PyRuntime

class JupyterRuntimeCompletionContributor : AbstractRuntimeCompletionContributor() {
  override fun getRuntimeEnvService(project: Project): PyRuntime = JupyterEnvironmentStore.getInstance(project)
  override fun getCompletionRetrievalService(project: Project): PyRuntimeCompletionRetrievalService =
    project.service<DsRuntimeCompletionRetrievalService>()
}
