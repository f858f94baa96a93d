/*
 * Front-to-back script message: a code plus a map payload whose values are non-null.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models

data class FrontToBackScriptMessage(
  val code: String,
  val payload: Map<String, Any>
)
