/*
 * Describes a module's widget script; origin, URI and request id may be null, which is the
 * default.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models

data class WidgetScriptSource(
  val moduleName: String,
  val source: Source? = null,
  val scriptUri: String? = null,
  val requestId: String? = null
) {
  enum class Source {
    CDN,
    LOCAL,
    REMOTE
  }
}
