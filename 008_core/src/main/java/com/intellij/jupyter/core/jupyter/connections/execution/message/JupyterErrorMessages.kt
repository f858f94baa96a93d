/*
 * Reads a server error body as a JupyterServerErrorResponse and returns null unless the body is a
 * JSON object with a plain message value.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.ValueNode
import com.intellij.jupyter.core.jackson

internal fun tryParseServerErrorResponseAsJson(content: String): JupyterServerErrorResponse? {
  return try {
    val root = jackson.readTree(content) as? ObjectNode
    val message = (root?.get("message") as? ValueNode)?.asText()
    val traceback = (root?.get("traceback") as? ValueNode)?.asText()
    // Without a message the result is null, even when a traceback is present.
    message?.let { JupyterServerErrorResponse(it, traceback) }
  } catch (ex: JsonProcessingException) {
    // Malformed JSON also yields null instead of throwing.
    null
  }
}
