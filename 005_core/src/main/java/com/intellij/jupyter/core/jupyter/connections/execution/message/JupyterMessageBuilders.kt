/*
 * Helpers that assemble outgoing message parts. createHeader goes through
 * JupyterMessageHeaderBuilderBase with a fixed username and, by default, a random message id. The
 * content helpers each return a new Jackson object for an execute or completion request.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import java.util.UUID

fun createHeader(
  sessionId: JupyterNotebookSessionId?,
  messageType: JupyterMessageType,
  schema: JupyterProtocolSchema = createProtocolSchema(),
  messageId: UUID = UUID.randomUUID(),
): JupyterMessageHeader {
  // The date is passed as null, so the built header carries whatever the date setter writes for
  // null.
  return JupyterMessageHeaderBuilderBase(JupyterMessageId(messageId), "username", sessionId, null, messageType, schema).build()
}

internal fun createExecuteRequestContent(source: String, silent: Boolean): ObjectNode = jackson.createObjectNode().apply {
  put("code", source)
  put("silent", silent)
  // Silent runs stay out of history: silent=true gives store_history=false, and silent=false gives
  // store_history=true.
  put("store_history", !silent)
  set<JsonNode>("user_expressions", jackson.createObjectNode())
  put("allow_stdin", true)
}

internal fun createCompleteRequestContent(code: String, cursorPos: Int): ObjectNode = jackson.createObjectNode().apply {
  put("code", code)
  put("cursor_pos", cursorPos)
}

/**
 * Each call goes to the factory, and createHeader's default argument calls this once per header.
 */
fun createProtocolSchema(): JupyterProtocolSchema = JupyterProtocolSchemaFactory.createSchema()

private const val COMM_ID = "comm_id"
private const val TARGET_NAME = "target_name"
private const val DATA = "data"
