/*
 * Helpers that assemble message headers and the content objects of execute and complete requests,
 * and that supply the default protocol schema from the factory. createHeader fills a header
 * builder with a message id, which is random unless one is given, an optional session and a fixed
 * user name.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import java.util.UUID

internal fun createHeader(sessionId: String?,
                          messageType: JupyterMessageType,
                          schema: JupyterProtocolSchema = createProtocolSchema(),
                          messageId: UUID = UUID.randomUUID()
): JupyterMessageHeader {
  return JupyterMessageHeaderBuilderBase(
    messageId = JupyterMessageId(messageId),
    session = sessionId?.let { JupyterNotebookSessionId(it) },
    username = "username",
    messageType = messageType,
    schema = schema).build()
}

/**
 * store_history is always the opposite of silent, so silent runs also skip history; user
 * expressions start empty and stdin input is allowed.
 */
internal fun createExecuteRequestContent(source: String, silent: Boolean, stopOnError: Boolean = false): ObjectNode {
  return jackson.createObjectNode().also {
    it.put("code", source)
    it.put("silent", silent)
    it.put("store_history", !silent)
    it.set<JsonNode>("user_expressions", jackson.createObjectNode())
    it.put("allow_stdin", true)
    it.put("stop_on_error", stopOnError)
  }
}

/**
 * cursorPos is stored unchanged; nothing here checks it against the length of code.
 */
internal fun createCompleteRequestContent(code: String, cursorPos: Int): ObjectNode {
  return jackson.createObjectNode().also {
    it.put("code", code)
    it.put("cursor_pos", cursorPos)
  }
}


private val COMM_ID = "comm_id"

private val DATA = "data"

private val TARGET_NAME = "target_name"

internal fun createProtocolSchema(): JupyterProtocolSchema {
  return JupyterProtocolSchemaFactory.createSchema()
}
