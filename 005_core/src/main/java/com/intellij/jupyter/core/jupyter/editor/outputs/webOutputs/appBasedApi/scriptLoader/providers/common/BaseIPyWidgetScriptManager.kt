/*
 * Builds and caches a map from widget module name to script location by reading each widget entry
 * point's script and pulling a require.config out of it. Subclasses supply the entry points, the
 * script text for a URI and the base path. getWidgetModuleMappings returns the cached map or
 * computes it and stores it, and onKernelRestarted clears it so the next call computes it again. A
 * widget that fails or has no config adds nothing instead of stopping the whole build.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.common

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetEntryPoint
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterScriptUtils
import com.intellij.openapi.diagnostic.thisLogger

internal abstract class BaseIPyWidgetScriptManager(protected val session: JupyterNotebookSession) : IIPyWidgetScriptManager {
  /**
   * Null until a non-null map has been computed, and set back to null by onKernelRestarted.
   */
  private var widgetModuleMappings: Map<String, String>? = null

  protected abstract suspend fun getWidgetEntryPoints(): List<WidgetEntryPoint>

  protected abstract fun getWidgetScriptSource(uri: String): String

  protected abstract val nbExtensionsParentPath: String?

  override suspend fun getWidgetModuleMappings(): Map<String, String>? {
    val cachedMappings = widgetModuleMappings
    // A null result is stored as null, so it is computed again on every call until some call
    // yields a map.
    return cachedMappings ?: getWidgetModuleMappingsImpl().also {
      widgetModuleMappings = it
    }
  }

  open fun onKernelRestarted() {
    widgetModuleMappings = null
  }

  private suspend fun getWidgetModuleMappingsImpl(): Map<String, String>? {
    // Entry points are fetched before the base path check, so they are requested even when the
    // result is null.
    val allNames = getWidgetEntryPoints()
    val baseUrl = this.nbExtensionsParentPath
    if (baseUrl == null) {
      return null
    }

    val widgetConfigs = allNames.map { entry ->
      try {
        getConfigFromWidget(baseUrl, entry.uri, entry.widgetFolderName)?.map { it.key to it.value }?.toMap()
      }
      catch (t: Throwable) {
        thisLogger().info("Cannot request widget ${entry.uri}", t)
        emptyMap()
      }
    }

    // takeIf keeps reduce, which throws on an empty list, from running. plus merges left to right,
    // so a later widget wins on a shared key: {a→x} then {a→y} gives {a→y}.
    return widgetConfigs.takeIf { it.isNotEmpty() }
      ?.reduce { result, next -> (result ?: emptyMap()).plus(next ?: emptyMap()) }
      ?.toMutableMap()
      ?.apply {
        // The core Jupyter widget modules are left out of the mappings.
        remove("jupyter-js-widgets")
        remove("@jupyter-widgets/base")
        remove("@jupyter-widgets/controls")
        remove("@jupyter-widgets/output")
      }?.takeIf { it.isNotEmpty() }
  }

  /**
   * Returns null when the script cannot be read or holds no require.config. Logs show at most the
   * first 100 characters of the script URI.
   */
  private fun getConfigFromWidget(baseUrl: String, script: String, widgetFolderName: String): Map<String, String>? {
    return try {
      val contents = getWidgetScriptSource(script)
      val config = JupyterScriptUtils.extractRequireConfigFromWidgetEntry(baseUrl, contents)
      if (config == null) {
        thisLogger().info("Failed to extract require.config from widget for $widgetFolderName from ${script.take(100)}", null)
      }
      config
    }
    catch (ex: Exception) {
      thisLogger().info("Failed to extract require.config entry for $widgetFolderName from ${script.take(100)}", ex)
      null
    }
  }
}
