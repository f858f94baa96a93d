/*
 * Builds a comm-open message. The constructor puts commId, targetName and data into a new content
 * object and hands it to JupyterMessageBuilderBase, together with a header that createHeader makes
 * from sessionId, messageType and schema. By default the message goes on the shell channel, with
 * an empty data object and no buffers.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId

class JupyterCommOpenMessageBuilder(
  sessionId: JupyterNotebookSessionId? = null,
  channel: JupyterMessageChannel = JupyterMessageChannel.SHELL,
  messageType: JupyterMessageType = JupyterMessageType.COMM_OPEN,
  targetName: String,
  data: JsonNode = jackson.createObjectNode(),
  commId: String,
  schema: JupyterProtocolSchema = createProtocolSchema(),
  val metadata: JsonNode = ObjectNode(JsonNodeFactory(false)),
  override var buffers: List<ByteArray> = listOf(),
)
  : JupyterMessageBuilderBase(
  createHeader(sessionId, messageType, schema),
  content = jackson.createObjectNode().apply {
    put("comm_id", commId)
    put("target_name", targetName)
    /**
     * Jackson's set stores this data node itself, so later changes to it by the caller show up in
     * the content.
     */
    set<JsonNode>("data", data)
  },
  channel = channel,
  protocolSchema = schema,
)
