/*
 * Turns a remote kernel session's widget module mappings into remote WidgetScriptSource entries.
 * The script manager is registered as a child disposable of this provider, so disposing the
 * provider also disposes the manager. Every lookup rebuilds the full list from the manager.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.remote

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetScriptSource
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.common.IWidgetScriptSourceProvider
import com.intellij.openapi.util.Disposer

/**
 * Provides widget scripts from a remote kernel connection.
 */
class RemoteWidgetScriptSourceProvider(session: JupyterNotebookSession) : IWidgetScriptSourceProvider {

  private val scriptManager = RemoteIPyWidgetScriptManager(session).also { Disposer.register(this, it) }

  /**
   * Nothing to release here, since the Disposer disposes the registered manager.
   */
  override fun dispose() = Unit

  override fun getBaseUrl(): String {
    return scriptManager.baseUrl
  }

  override suspend fun getWidgetScriptSource(
    moduleName: String,
    moduleVersion: String,
    isWebViewOnline: Boolean?,
  ): WidgetScriptSource? {
    // moduleVersion and isWebViewOnline are ignored, and the first case-insensitive match wins, so
    // "Jupyter-Widgets" matches "jupyter-widgets".
    return getWidgetScriptSources().firstOrNull { it.moduleName.lowercase().equals(moduleName.lowercase(), true) }
  }

  override suspend fun getWidgetScriptSources(): List<WidgetScriptSource> {
    // Null or empty mappings give an empty list, and keys whose value is null are dropped.
    val moduleToUris = scriptManager.getWidgetModuleMappings() ?: return emptyList()
    if (moduleToUris.isEmpty()) return emptyList()
    return moduleToUris.keys.mapNotNull { key ->
      moduleToUris[key]?.let { WidgetScriptSource(key, WidgetScriptSource.Source.REMOTE, it) }
    }
  }
}
