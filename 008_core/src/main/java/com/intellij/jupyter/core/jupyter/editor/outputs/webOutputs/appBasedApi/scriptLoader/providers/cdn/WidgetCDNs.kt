/*
 * CDN base URLs, in the order the provider tries them.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.cdn

enum class WidgetCDNs(val url: String) {
    UNPKG("https://unpkg.com/"),
    JSDelivr("https://cdn.jsdelivr.net/npm/");
}
