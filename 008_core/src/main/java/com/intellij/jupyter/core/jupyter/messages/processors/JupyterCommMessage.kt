/*
 * A frontend comm request: a tracking id, an optional comm id and target name, a message type, and
 * JSON data that defaults to an empty array.
 */
package com.intellij.jupyter.core.jupyter.messages.processors

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import java.util.UUID

data class JupyterCommMessage(
  val messageId: UUID,
  val commId: String? = null,
  val targetName: String? = null,
  val messageType: String,
  val data: JsonNode = ArrayNode(JsonNodeFactory(false)))
