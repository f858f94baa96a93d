/*
 * A JupyterMessage whose every property and method throws UnsupportedOperationException, so it
 * carries no header, content or channel and is useful only for its type. JupyterWebFrontEndGateway
 * puts a fresh instance into the front-end sink when a display_data message holds HTML or
 * JavaScript. Code that receives messages from that sink must check for this type before it reads
 * any member.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageHeader
import com.intellij.jupyter.core.jupyter.connections.execution.message.WebSocketMessage

/**
 * Holds no state. Each instance behaves the same way, so callers can only tell it apart from other
 * messages by its type.
 */
class JupyterStopMessage : JupyterMessage {
  override val header: JupyterMessageHeader get() {
    throw UnsupportedOperationException()
  }

  override val parentHeader: JupyterMessageHeader get() {
    throw UnsupportedOperationException()
  }

  override val buffers: List<ByteArray> get() {
    throw UnsupportedOperationException()
  }

  override val messageContent: ObjectNode get() {
    throw UnsupportedOperationException()
  }

  override val channel: JupyterMessageChannel get() {
    throw UnsupportedOperationException()
  }

  override val json: ObjectNode
    get() = throw UnsupportedOperationException()

  /**
   * Serializing also throws, so this message cannot be turned into a WebSocketMessage.
   */
  override fun serialize(): WebSocketMessage {
    throw UnsupportedOperationException()
  }

  override val keys: Set<String> get() {
    throw UnsupportedOperationException()
  }

  /**
   * The metadata methods throw too, so callers can neither tag nor read this message.
   */
  override fun setMetadata(key: String, value: JsonNode) {
    throw UnsupportedOperationException()
  }

  override fun getMetadata(key: String): JsonNode? {
    throw UnsupportedOperationException()
  }

  override fun removeMetadata(key: String) {
    throw UnsupportedOperationException()
  }
}
