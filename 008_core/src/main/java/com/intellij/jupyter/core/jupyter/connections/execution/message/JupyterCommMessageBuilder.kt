/*
 * Builds a comm message, by default a comm_msg on the shell channel. Its content holds the comm id
 * and the caller's data node, and the buffers are handed to the base builder.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jackson

class JupyterCommMessageBuilder(
  sessionId: String? = null,
  channel: JupyterMessageChannel = JupyterMessageChannel.SHELL,
  messageType: JupyterMessageType = JupyterMessageType.COMM_MSG,
  data: JsonNode,
  commId: String,
  schema: JupyterProtocolSchema = createProtocolSchema(),
  buffers: List<ByteArray> = emptyList()
) : JupyterMessageBuilderBase(
  header = createHeader(sessionId, messageType, schema),
  content = jackson.createObjectNode().apply {
    put("comm_id", commId)
    /**
     * Jackson's set stores this node itself rather than a copy, so later edits to it show in the
     * content.
     */
    set<JsonNode>("data", data)
  },
  channel = channel,
  schema = schema,
  buffers = buffers
)
