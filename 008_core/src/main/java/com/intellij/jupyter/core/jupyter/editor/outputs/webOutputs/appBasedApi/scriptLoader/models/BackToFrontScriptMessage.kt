/*
 * Models a back-to-front script-manager message: a code and an optional payload, sent under one
 * fixed type.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.BackToFrontMessage

data class BackToFrontScriptMessage(
  val code: String,
  val payload: Any?
) : BackToFrontMessage {
  companion object {
    const val SCRIPT_MANAGER_MESSAGE = "ScriptManagerMessage"
  }

  override val type: String = SCRIPT_MANAGER_MESSAGE

  /**
   * Map form of both fields, built once at construction.
   */
  val data: Map<String, Any?> = mapOf(
    "code" to code,
    "payload" to payload
  )
}
