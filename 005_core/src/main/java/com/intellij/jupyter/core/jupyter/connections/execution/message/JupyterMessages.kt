/*
 * Helpers that build and read Jupyter message content as Jackson JSON nodes.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson

/**
 * Produces content of the form {"value": input}.
 */
internal fun createExecuteInputContent(input: String): ObjectNode {
  return jackson.createObjectNode().put("value", input)
}

/**
 * Null when "transient" is absent or is not a JSON object.
 */
internal val JupyterMessage.transient: ObjectNode?
  get() = messageContent.get("transient") as? ObjectNode

/**
 * Null when transient or its display_id field is absent.
 */
internal val JupyterMessage.displayId: String?
  get() = transient?.get("display_id")?.asText()
