/*
 * Common view of a kernel message that pairs its JSON form and parsed parts with binary buffers
 * and a channel; serialize turns it into a WebSocketMessage.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadataAware

interface JupyterMessage : JupyterMetadataAware<JsonNode> {
  val header: JupyterMessageHeader
  val parentHeader: JupyterMessageHeader?
  val buffers: List<ByteArray>
  val messageContent: ObjectNode
  val channel: JupyterMessageChannel
  val json: ObjectNode

  fun serialize(): WebSocketMessage
}
