/*
 * Builds a Jupyter debug request message for the control channel. The caller supplies the JSON
 * content. The header is made from the optional session id and the DEBUG_REQUEST type.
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
 * The schema is passed both to createHeader and to the base class, so the header and the message
 * always use the same schema. If none is given, a new one is created for each builder.
 */
internal class JupyterDebugRequestMessageBuilder(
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
   * Declared as var so the content object can be swapped after construction. It starts as the
   * constructor argument.
   */
  override var content: ObjectNode = content
}
