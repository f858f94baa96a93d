/*
 * Declares the mutable parts a message is assembled from (header, optional parent header, buffers,
 * content, channel) and its schema, with build producing the message.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.node.ObjectNode

internal interface JupyterMessageBuilder {
  val schema: JupyterProtocolSchema

  var header: JupyterMessageHeader
  var parentHeader: JupyterMessageHeader?
  var buffers: List<ByteArray>
  var content: ObjectNode
  var channel: JupyterMessageChannel

  fun build(): JupyterMessage
}
