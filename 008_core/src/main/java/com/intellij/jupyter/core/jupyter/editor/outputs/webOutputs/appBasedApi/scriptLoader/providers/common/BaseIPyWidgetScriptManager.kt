/*
 * Builds and caches a map from widget module names to script paths by reading the require.config
 * of each widget entry point. Subclasses supply the entry points, the script text and the
 * extensions parent path. getWidgetModuleMappingsImpl pulls each entry's config through
 * getConfigFromWidget, merges the configs and strips the core Jupyter widget modules.
 * onKernelRestarted clears the cached map so that the next call recomputes it.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.common

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetEntryPoint
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterScriptUtils
import com.intellij.openapi.diagnostic.thisLogger

abstract class BaseIPyWidgetScriptManager(protected open val session: JupyterNotebookSession) : IIPyWidgetScriptManager {
    private var widgetModuleMappings: Map<String, String>? = null

    /**
     * Only a non-null result is kept, so a null outcome is recomputed on every call.
     */
    override suspend fun getWidgetModuleMappings(): Map<String, String>? {
        if (widgetModuleMappings != null) return widgetModuleMappings
        widgetModuleMappings = getWidgetModuleMappingsImpl()
        return widgetModuleMappings
    }

    open fun onKernelRestarted() {
        widgetModuleMappings = null
    }

    private suspend fun getWidgetModuleMappingsImpl(): Map<String, String>? {
        val entryPoints = getWidgetEntryPoints()
        // Without a parent path the whole lookup returns null before any script is read.
        val widgetExtensionsPath = getNbExtensionsParentPath() ?: return null
        // Map the require config for all of these calls.
        val requireWidgetConfigs = entryPoints.map {
            // A failure for one entry yields an empty map, so the other entries still contribute.
            try {
                getConfigFromWidget(widgetExtensionsPath, it.uri, it.widgetFolderName)?.toMap()
            } catch (t: Throwable) {
                thisLogger().info("Cannot request widget ${it.uri}", t)
                emptyMap()
            }
        }
        // Guards the reduce below, which throws on an empty list.
        if (requireWidgetConfigs.isEmpty()) {
            return null
        }

        // Merges all configs; an entry without a config counts as empty
        val requireConfigs = requireWidgetConfigs.reduce { acc, map ->
            (acc ?: emptyMap()) + (map ?: emptyMap())
        }?.toMutableMap()

        // The core widget packages are removed here, so they never appear in the returned map.
        requireConfigs?.remove("jupyter-js-widgets")
        requireConfigs?.remove("@jupyter-widgets/base")
        requireConfigs?.remove("@jupyter-widgets/controls")
        requireConfigs?.remove("@jupyter-widgets/output")
        return if (requireConfigs.isNullOrEmpty()) null else requireConfigs
    }

    private fun getConfigFromWidget(baseUrl: String, script: String, widgetFolderName: String): Map<String, String>? {
        return try {
            val scriptContents = getWidgetScriptSource(script)
            val requireConfigMap = JupyterScriptUtils.extractRequireConfigFromWidgetEntry(baseUrl, scriptContents)
            if (requireConfigMap == null) {
                // A missing require.config gives null here, which contributes no mappings for this
                // entry.
                thisLogger().info("Failed to extract require.config from widget for $widgetFolderName from ${script.take(100)}", null)
            }
            requireConfigMap
        }
        catch (ex: Exception) {
            thisLogger().info("Failed to extract require.config entry for $widgetFolderName from ${script.take(100)}", ex)
            null
        }
    }

    protected abstract suspend fun getWidgetEntryPoints(): List<WidgetEntryPoint>

    protected abstract fun getWidgetScriptSource(uri: String): String

    protected abstract fun getNbExtensionsParentPath(): String?
}
