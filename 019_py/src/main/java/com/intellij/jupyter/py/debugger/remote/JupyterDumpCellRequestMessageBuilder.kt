/*
 * Builds a control-channel message with a DEBUG_REQUEST header and caller-provided JSON content.
 * Only that content decides what the request asks of the kernel.
 */
package com.intellij.jupyter.py.debugger.remote

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageBuilderBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterProtocolSchema
import com.intellij.jupyter.core.jupyter.connections.execution.message.createHeader
import com.intellij.jupyter.core.jupyter.connections.execution.message.createProtocolSchema

/**
 * The session id defaults to null. One schema instance is shared between the header and the base
 * builder.
 */
internal class JupyterDumpCellRequestMessageBuilder(
  content: ObjectNode,
  sessionId: String? = null,
  schema: JupyterProtocolSchema = createProtocolSchema(),
) : JupyterMessageBuilderBase(
  header = createHeader(sessionId, JupyterMessageType.DEBUG_REQUEST, schema),
  content = content,
  channel = JupyterMessageChannel.CONTROL,
  schema = schema
) {
  /**
   * Mutable override, first set to the constructor's content, so callers can replace the payload
   * before sending.
   */
  override var content: ObjectNode = content
}
