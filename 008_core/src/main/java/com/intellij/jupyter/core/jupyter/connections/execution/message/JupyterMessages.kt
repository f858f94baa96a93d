package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson

/**
 * Builds content of the form {"value": input}, e.g. "1+1" gives {"value":"1+1"}.
 */
fun createExecuteInputContent(input: String): ObjectNode = jackson.createObjectNode().put("value", input)

/**
 * The display id that display_data and update_display_data messages carry in content.transient, or
 * null when the message has none.
 */
fun JupyterMessage.getDisplayId(): String? = (messageContent["transient"] as? ObjectNode)?.get("display_id")?.asText()
