/*
 * Builds a comm-info request on the shell channel with an empty content object. The header is
 * built from the optional session id and the schema, which is also passed to the base builder.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.intellij.jupyter.core.jackson

internal class JupyterCommInfoMessageBuilder(
  sessionId: String? = null,
  schema: JupyterProtocolSchema = createProtocolSchema(),
) : JupyterMessageBuilderBase(
  header = createHeader(sessionId, JupyterMessageType.COMM_INFO_REQUEST, schema),
  content = jackson.createObjectNode(),
  channel = JupyterMessageChannel.SHELL,
  schema = schema
)
