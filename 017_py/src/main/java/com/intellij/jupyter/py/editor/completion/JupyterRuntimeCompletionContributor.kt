/*
 * Plugs Jupyter into runtime-based Python completion by giving the inherited contributor logic two
 * per-project objects: the runtime state and the retrieval service.
 */
package com.intellij.jupyter.py.editor.completion

import com.intellij.jupyter.py.environment.stores.JupyterEnvironmentStore
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.python.codeInsight.completion.AbstractRuntimeCompletionContributor
import com.jetbrains.python.codeInsight.completion.PyRuntimeCompletionRetrievalService
import com.jetbrains.python.debugger.state.PyRuntime

internal class JupyterRuntimeCompletionContributor : AbstractRuntimeCompletionContributor() {

    /**
     * The environment store is returned directly as the PyRuntime, with no adapter.
     */
    override fun getRuntimeEnvService(project: Project): PyRuntime = JupyterEnvironmentStore.getInstance(project)

    /**
     * Looked up in the project's service container on each call, not cached.
     */
    override fun getCompletionRetrievalService(project: Project): PyRuntimeCompletionRetrievalService = project.service<JupyterRuntimeCompletionRetrievalService>()
}
