/*
 * Builds a complete request on the shell channel. Its content comes from the code and the cursor
 * position, and its header from the optional session id and the schema.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

class JupyterCompleteRequestMessageBuilder(
  code: String,
  cursorPos: Int,
  sessionId: String? = null,
  schema: JupyterProtocolSchema = createProtocolSchema(),
) : JupyterMessageBuilderBase(
  header = createHeader(sessionId, JupyterMessageType.COMPLETE_REQUEST, schema),
  content = createCompleteRequestContent(code, cursorPos),
  channel = JupyterMessageChannel.SHELL,
  schema = schema
)
