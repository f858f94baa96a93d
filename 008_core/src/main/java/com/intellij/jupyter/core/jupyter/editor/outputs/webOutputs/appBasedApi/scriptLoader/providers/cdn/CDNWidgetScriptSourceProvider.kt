/*
 * Resolves a widget module name and version to a script URL on a public CDN. getWidgetScriptSource
 * first checks web-view connectivity and a per-module cache. On a miss,
 * getWidgetScriptSourceImplementation builds a candidate URL for each CDN with moduleNameToCDNUrl
 * and keeps the first one that getValidUri confirms through JupyterHttpClient.exists. Only found
 * sources are cached, so misses are retried on later calls, and dispose empties the cache.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.cdn

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetScriptSource
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.common.IWidgetScriptSourceProvider
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterHttpClient
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentSkipListMap

@Service // Looks up widget scripts on public CDNs
class CDNWidgetScriptSourceProvider : IWidgetScriptSourceProvider {
    /**
     * Keyed by getModuleKey, it holds only successful lookups and never a null entry.
     */
    private val cache = ConcurrentSkipListMap<String, WidgetScriptSource>()

    override fun dispose() = cache.clear()

    override suspend fun getWidgetScriptSource(moduleName: String, moduleVersion: String, isWebViewOnline: Boolean?): WidgetScriptSource? {
        // Only an explicit false skips the lookup; null, meaning connectivity is unknown, still
        // tries the CDNs.
        if (isWebViewOnline == false) {
            logger.info("Jupyter: Not access to the internet from the web view. ModuleName $moduleName")
            return null
        }
        val moduleKey = getModuleKey(moduleName, moduleVersion)
        cache[moduleKey]?.let { return it }
        val calculated = getWidgetScriptSourceImplementation(moduleName, moduleVersion) ?: return null
        cache[moduleKey] = calculated
        return calculated
    }

    private fun getWidgetScriptSourceImplementation(moduleName: String, moduleVersion: String): WidgetScriptSource? {
        logger.trace("Searching for Widget Script $moduleName#$moduleVersion using CDNs")
        // Entries are tried in declaration order, so UNPKG is checked before JSDelivr and the
        // first reachable URL wins.
        for (cdn in WidgetCDNs.entries) {
            val uri = getValidUri(moduleName, moduleVersion, cdn) ?: continue
            return WidgetScriptSource(moduleName, WidgetScriptSource.Source.CDN, uri)
        }
        return null
    }

    private fun getValidUri(moduleName: String, moduleVersion: String, cdn: WidgetCDNs): String? {
        var value: String? = null
        try {
            value = moduleNameToCDNUrl(cdn.url, moduleName, moduleVersion)
            // If the HTTP check reports the URL as missing, the result becomes null and the caller
            // moves on to the next CDN; any exception is logged and handled the same way.
            if (!JupyterHttpClient.exists(value)) value = null
            return if (value.isNullOrBlank()) null else value
        }
        catch (ex: Exception) {
            logger.warn("Failed downloading $moduleName:$moduleVersion from $cdn", ex)
            return null
        }

    }

    private fun moduleNameToCDNUrl(cdn: String, moduleName: String, moduleVersion: String): String {
        var parsedModuleName = moduleName
        var mainFile = "index"
        // A scoped name starts with '@' and keeps its first slash, so the split happens at the
        // second slash: "@scope/pkg/file" gives package "@scope/pkg" and file "file". Without a
        // file part, "index" is used.
        var slashIndex = parsedModuleName.indexOf('/')
        if (slashIndex != -1 && parsedModuleName.startsWith("@")) {
            slashIndex = parsedModuleName.indexOf('/', slashIndex + 1)
        }
        if (slashIndex != -1) {
            mainFile = parsedModuleName.substring(slashIndex + 1)
            parsedModuleName = parsedModuleName.substring(0, slashIndex)
        }
        var parsedVersion = moduleVersion
        if (cdn == WidgetCDNs.JSDelivr.url) {
            if (parsedVersion.startsWith('^')) parsedVersion = parsedVersion.removePrefix("^")
            return "$cdn$parsedModuleName@$parsedVersion/dist/${if (mainFile.endsWith(".js")) mainFile else "$mainFile.js"}"
        }
        return "$cdn$parsedModuleName@$parsedVersion/dist/$mainFile"
    }

    private fun getModuleKey(moduleName: String, moduleVersion: String): String {
        return "$moduleName$moduleVersion"
    }

    companion object {
        val logger = Logger.getInstance(CDNWidgetScriptSourceProvider::class.java)
    }
}
