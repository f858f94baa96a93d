/*
 * Builds a shell-channel execute request whose header uses the given session id and schema, and
 * whose content holds the source and both flags.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

class JupyterExecuteRequestMessageBuilder(
  source: String,
  sessionId: String? = null,
  schema: JupyterProtocolSchema = createProtocolSchema(),
  silent: Boolean,
  stopOnError: Boolean = false,
) : JupyterMessageBuilderBase(
  header = createHeader(sessionId, JupyterMessageType.EXECUTE_REQUEST, schema),
  channel = JupyterMessageChannel.SHELL,
  schema = schema,
  content = createExecuteRequestContent(source, silent, stopOnError),
)
