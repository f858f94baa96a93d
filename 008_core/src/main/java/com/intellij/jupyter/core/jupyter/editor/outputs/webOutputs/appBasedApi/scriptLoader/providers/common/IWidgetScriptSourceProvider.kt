/*
 * Looks up where a widget module's script can be loaded from. Every member except
 * getWidgetScriptSource has a default that returns nothing or does nothing, so an implementation
 * overrides only what it supports.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.common

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetScriptSource
import com.intellij.openapi.Disposable

interface IWidgetScriptSourceProvider : Disposable {
    suspend fun getWidgetScriptSource(moduleName: String, moduleVersion: String, isWebViewOnline: Boolean? = null): WidgetScriptSource?
    suspend fun getWidgetScriptSources(): List<WidgetScriptSource> = emptyList()

    fun getBaseUrl(): String? = null
    fun onKernelRestarted() {}
}
