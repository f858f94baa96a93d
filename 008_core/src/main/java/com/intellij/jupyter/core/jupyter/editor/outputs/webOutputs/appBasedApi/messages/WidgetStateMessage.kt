/*
 * Sends widget state to the frontend as raw JSON, with type backFrontWidgetState.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages

import com.fasterxml.jackson.databind.JsonNode

data class WidgetStateMessage(val state: JsonNode) : BackToFrontMessage {
  override val type: String = "backFrontWidgetState"
}
