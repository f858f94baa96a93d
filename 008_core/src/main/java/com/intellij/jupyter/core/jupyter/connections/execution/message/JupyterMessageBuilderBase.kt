/*
 * Builds a message from an empty JSON object with the given buffers and schema. It then assigns
 * header, parent header, content and channel through the message's setters, so each lands under
 * the schema's field name and a null parent header becomes an empty object.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson

open class JupyterMessageBuilderBase(
  override var header: JupyterMessageHeader,
  override var parentHeader: JupyterMessageHeader? = null,
  override var buffers: List<ByteArray> = listOf(),
  override var content: ObjectNode,
  override var channel: JupyterMessageChannel,
  override val schema: JupyterProtocolSchema
) : JupyterMessageBuilder {
  override fun build(): JupyterMessage {
    return JupyterMessageBase(jackson.createObjectNode(), buffers, schema).also {
      it.header = header
      it.parentHeader = parentHeader
      it.messageContent = content
      it.channel = channel
    }
  }
}
