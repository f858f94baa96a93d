/*
 * Serves widget scripts from the local Python environment to the notebook webview. It delegates
 * discovery to a LocalIPyWidgetScriptManager that is registered as a disposable child of this
 * provider. Every script path and the base URL pass through ScriptUriConverter to become
 * webview-relative.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.local

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetScriptSource
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.common.IWidgetScriptSourceProvider
import com.intellij.openapi.util.Disposer
import java.util.Locale

class LocalWidgetScriptSourceProvider(notebookFile: BackedNotebookVirtualFile,
                                      session: JupyterNotebookSession) : IWidgetScriptSourceProvider {
  private val localResourceUriConverter = ScriptUriConverter(notebookFile)
  private val scriptManager = LocalIPyWidgetScriptManager(session).also {
    Disposer.register(this, it)
  }

  override suspend fun getWidgetScriptSource(moduleName: String,
                                             moduleVersion: String,
                                             isWebViewOnline: Boolean?): WidgetScriptSource? {
    // The name comparison is case-insensitive and the first match wins. The version and online
    // flag are ignored, and null is returned if no module matches.
    return getWidgetScriptSources().firstOrNull {
      it.moduleName.lowercase(Locale.ROOT).equals(moduleName.lowercase(Locale.ROOT), true)
    }
  }

  override suspend fun getWidgetScriptSources(): List<WidgetScriptSource> {
    val moduleMappings = scriptManager.getWidgetModuleMappings()
    if (moduleMappings.isNullOrEmpty()) return emptyList()
    return moduleMappings.keys.mapNotNull {
      moduleMappings[it]?.let { uri ->
        WidgetScriptSource(it, WidgetScriptSource.Source.LOCAL, localResourceUriConverter.asWebviewUri(uri))
      }
    }
  }

  override fun getBaseUrl(): String? {
    // Reading baseUrl stores the base path first, so converting it relativizes to an empty path
    // and returns just "BASE_EXTENSION_PATH".
    val baseUrl = scriptManager.baseUrl ?: return null
    return localResourceUriConverter.asWebviewUri(baseUrl)
  }

  override fun dispose() {
    // noop
  }

  override fun onKernelRestarted() {
    // Forwarded so the manager drops its cached folder.
    scriptManager.onKernelRestarted()
  }
}
