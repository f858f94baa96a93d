/*
 * Assembles a kernel-info request on the shell channel by default, handing the base builder a
 * header built from session id, message type and schema, then a null, an empty list and an empty
 * object node.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson

internal class JupyterKernelInfoMessageBuilder(
  sessionId: String?,
  channel: JupyterMessageChannel = JupyterMessageChannel.SHELL,
  messageType: JupyterMessageType = JupyterMessageType.KERNEL_INFO_REQUEST,
  schema: JupyterProtocolSchema = createProtocolSchema(),
  val metadata: JsonNode = ObjectNode(JsonNodeFactory(false)),
  override var buffers: List<ByteArray> = emptyList()
) : JupyterMessageBuilderBase(
  createHeader(sessionId, messageType, schema),
  null,
  listOf(),
  jackson.createObjectNode(),
  channel,
  schema
)
