/*
 * Asks for a widget script by module name and version, identified by requestId.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models

data class SourceScriptRequest(
  val moduleName: String?,
  val moduleVersion: String,
  val requestId: String
)
