/*
 * Builds a comm-open message, by default on the shell channel. Its content names the target and
 * comm id and carries an initial data object, which is empty by default. Metadata is kept as a
 * property here. Buffers override the base builder's member as a mutable property instead of being
 * passed to the base constructor.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson

class JupyterCommOpenMessageBuilder(
  sessionId: String? = null,
  channel: JupyterMessageChannel = JupyterMessageChannel.SHELL,
  messageType: JupyterMessageType = JupyterMessageType.COMM_OPEN,
  targetName: String,
  data: JsonNode = jackson.createObjectNode(),
  commId: String,
  schema: JupyterProtocolSchema = createProtocolSchema(),
  val metadata: JsonNode = ObjectNode(JsonNodeFactory(false)),
  override var buffers: List<ByteArray> = emptyList()
) : JupyterMessageBuilderBase(
  header = createHeader(sessionId, messageType, schema),
  content = jackson.createObjectNode().apply {
    put("comm_id", commId)
    put("target_name", targetName)
    set<JsonNode>("data", data)
  },
  channel = channel,
  schema = schema
)
