/*
 * Supplies a widget base URL and a map from module names to paths; it is disposable.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.common

import com.intellij.openapi.Disposable

interface IIPyWidgetScriptManager : Disposable {
    val baseUrl: String?

    suspend fun getWidgetModuleMappings(): Map<String, String>?
}
