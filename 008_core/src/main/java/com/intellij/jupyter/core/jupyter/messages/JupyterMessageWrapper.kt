/*
 * Holds one JSON message with a type string, payload, metadata and string buffers, and converts
 * the payload into typed objects through the shared jackson mapper. fromString parses a wrapper
 * from JSON, and process hands the wrapper to processors.
 */
package com.intellij.jupyter.core.jupyter.messages

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.messages.processors.JupyterMessageProcessor
import com.intellij.openapi.diagnostic.logger

class  JupyterMessageWrapper(val type: String,
                             val data: JsonNode,
                             val metadata: JsonNode = ObjectNode(JsonNodeFactory(false)),
                             val buffers: List<String> = emptyList()) {
  @JsonIgnore
  fun <T> getAsMessage(type: Class<T>): T {
    try {
      return jackson.convertValue(data, type)
    } catch (e: IllegalArgumentException) {
      // Only this Class overload logs a failed conversion before rethrowing; the TypeReference
      // overload throws without logging.
      logger<JupyterMessageWrapper>().warn("Can't deserialize $data of type ${this.type} to $type", )
      throw e
    }
  }

  @JsonIgnore
  fun <T> getAsMessage(type: TypeReference<T>): T {
    return jackson.convertValue(data, type)
  }

  fun process(processors: Iterable<JupyterMessageProcessor<*>>) {
    // firstOrNull stops at the first processor whose process returns true, so later processors
    // never see the message; a warning is logged only if none accepts it.
    if (processors.firstOrNull { it.process(this) } == null) {
      logger<JupyterMessageWrapper>().warn("Unknown type $type")
    }
  }

  companion object {
    fun fromString(string: String): JupyterMessageWrapper {
      return jackson.readValue(string, JupyterMessageWrapper::class.java)
    }
  }
}
