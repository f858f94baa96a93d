/*
 * Turns the module-to-URI mappings of a RemoteIPyWidgetScriptManager, built for the notebook
 * session, into REMOTE widget script sources. A lookup by module name fetches the whole list again
 * and takes the first entry whose name matches without regard to case.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.remote

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetScriptSource
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.common.IWidgetScriptSourceProvider
import com.intellij.openapi.util.Disposer

class RemoteWidgetScriptSourceProvider(session: JupyterNotebookSession) : IWidgetScriptSourceProvider {
    private val scriptManager: RemoteIPyWidgetScriptManager = RemoteIPyWidgetScriptManager(session)

    init {
        // The script manager is disposed together with this provider
        Disposer.register(this, scriptManager)
    }

    override fun dispose() {
    }

    override val baseUrl: String
        get() = scriptManager.baseUrl

    override suspend fun getWidgetScriptSource(moduleName: String, moduleVersion: String, isWebViewOnline: Boolean?): WidgetScriptSource? {
        // With several modules differing only in case, the first one in the mapping's key order
        // wins.
        return getWidgetScriptSources().firstOrNull { s -> s.moduleName.lowercase().equals(moduleName.lowercase(), true) }
    }

    override suspend fun getWidgetScriptSources(): List<WidgetScriptSource> {
        // Null and empty mappings both yield an empty list, so callers never receive null here.
        val widgetModuleMappings = scriptManager.getWidgetModuleMappings() ?: return emptyList()
        if (widgetModuleMappings.isEmpty()) return emptyList()

        return widgetModuleMappings.keys.mapNotNull { moduleName ->
            val scriptUri = widgetModuleMappings[moduleName] ?: return@mapNotNull null
            WidgetScriptSource(moduleName, WidgetScriptSource.Source.REMOTE, scriptUri)
        }
    }
}
