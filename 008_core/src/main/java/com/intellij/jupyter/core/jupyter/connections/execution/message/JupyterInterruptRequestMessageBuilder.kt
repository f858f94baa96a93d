/*
 * Builds an interrupt request for the control channel, with an empty JSON object as content and
 * the session id in its header.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.intellij.jupyter.core.jackson

class JupyterInterruptRequestMessageBuilder(
  sessionId: String? = null,
  schema: JupyterProtocolSchema = createProtocolSchema(),
) : JupyterMessageBuilderBase(
  header = createHeader(sessionId, JupyterMessageType.INTERRUPT_REQUEST, schema),
  channel = JupyterMessageChannel.CONTROL,
  schema = schema,
  content = jackson.createObjectNode(),
)
