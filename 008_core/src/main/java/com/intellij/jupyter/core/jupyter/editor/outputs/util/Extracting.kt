/*
 * Turns JSON nodes into text and tests whether table data can be loaded from the runtime.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.util

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode

/**
 * Each element of an array is taken as text and joined with separator; any other node that is not
 * textual throws.
 */
fun elementToString(text: JsonNode, separator: String = ""): String =
    when (text) {
        is ArrayNode -> text.joinToString(separator = separator, transform = JsonNode::asText)
        else -> if (text.isTextual) text.asText() else error("Unsupported type: $text")
    }

fun tryLoadTableDataFromRuntime(executionCount: Int?, hasOutputInCurrentSession: Boolean): Boolean {
    val isOutputResult = executionCount != null
    return isOutputResult && hasOutputInCurrentSession
}
