/*
 * A single output for the frontend: id, JSON payload, optional ordinal, and trusted flag.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages

import com.fasterxml.jackson.databind.JsonNode

@Suppress("ArrayInDataClass")
data class Output(
  val id: String,
  val output: JsonNode,
  val ordinal: Int?,
  val trusted: Boolean
)
