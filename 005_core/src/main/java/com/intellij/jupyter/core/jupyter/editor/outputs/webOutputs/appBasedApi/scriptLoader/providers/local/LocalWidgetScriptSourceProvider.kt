/*
 * Lists widget scripts available on the local machine. It asks LocalIPyWidgetScriptManager for the
 * module-to-path mappings and turns each path into a webview URI with ScriptUriConverter. The
 * manager is registered as a disposable child of this provider, so it is disposed along with it.
 * Kernel restarts are passed on to the manager so that its cached mappings are dropped.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.local

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetScriptSource
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.common.IWidgetScriptSourceProvider
import com.intellij.openapi.util.Disposer

internal class LocalWidgetScriptSourceProvider(notebookFile: BackedNotebookVirtualFile, session: JupyterNotebookSession) : IWidgetScriptSourceProvider {
  private val localResourceUriConverter = ScriptUriConverter(notebookFile)
  private val scriptManager = LocalIPyWidgetScriptManager(session).also {
    Disposer.register(this, it)
  }

  override fun dispose() {}

  override fun onKernelRestarted() {
    scriptManager.onKernelRestarted()
  }

  /**
   * Module names match ignoring case. moduleVersion and isWebViewOnline are not used, and each
   * lookup rebuilds the whole list.
   */
  override suspend fun getWidgetScriptSource(moduleName: String, moduleVersion: String, isWebViewOnline: Boolean?): WidgetScriptSource? =
    getWidgetScriptSources().find { it.moduleName.lowercase().equals(moduleName.lowercase(), ignoreCase = true) }

  /**
   * Gives an empty list when the manager returns null or an empty map.
   */
  override suspend fun getWidgetScriptSources(): List<WidgetScriptSource> =
    scriptManager.getWidgetModuleMappings()?.takeIf { it.isNotEmpty() }?.let { mappings ->
      mappings.keys.mapNotNull { moduleName ->
        mappings[moduleName]?.let { scriptPath ->
          val scriptUri = localResourceUriConverter.asWebviewUri(scriptPath)
          WidgetScriptSource(moduleName, WidgetScriptSource.Source.LOCAL, scriptUri)
        }
      }
    } ?: emptyList()

  /**
   * The base path is converted in the same way as script paths. The result is null when the
   * manager has no base path.
   */
  override fun getBaseUrl(): String? = scriptManager.getBaseUrl()?.let { localResourceUriConverter.asWebviewUri(it) }
}
