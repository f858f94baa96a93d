/*
 * Builds the stdin-channel reply that answers a kernel input request and carries the user's text
 * as its content.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

class JupyterInputReplyMessageBuilder(
    input: String,
    sessionId: String? = null,
    schema: JupyterProtocolSchema = createProtocolSchema()
) : JupyterMessageBuilderBase(
    header = createHeader(sessionId, JupyterMessageType.INPUT_REPLY, schema),
    channel = JupyterMessageChannel.STDIN,
    schema = schema,
    content = createExecuteInputContent(input)
)
