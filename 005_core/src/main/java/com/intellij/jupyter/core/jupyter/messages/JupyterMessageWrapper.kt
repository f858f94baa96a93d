/*
 * Holds one message as a type name, a JSON payload, JSON metadata and string buffers, parsed from
 * JSON text with the shared jackson mapper. getAsMessage converts the payload into a requested
 * class or generic type, and process offers the wrapper to processors in turn.
 */
package com.intellij.jupyter.core.jupyter.messages

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.messages.processors.JupyterMessageProcessor
import com.intellij.openapi.diagnostic.Logger

data class JupyterMessageWrapper(
  val type: String,
  val data: JsonNode,
  val metadata: JsonNode = ObjectNode(JsonNodeFactory(false)),
  val buffers: List<String> = listOf()) {
  companion object {
    fun fromString(string : String) : JupyterMessageWrapper = jackson.readValue(string, JupyterMessageWrapper::class.java)
  }

  @JsonIgnore
  fun <T> getAsMessage(type: Class<T>): T {
    try {
      return jackson.convertValue(data, type)
    } catch (e: IllegalArgumentException) {
      // The class overload logs the payload and type name before rethrowing, so callers still see
      // the exception; the TypeReference overload does not log.
      Logger.getInstance(JupyterMessageWrapper::class.java).warn("Can't deserialize $data of type ${this.type} to $type")
      throw e
    }
  }

  @JsonIgnore
  fun <T> getAsMessage(type: TypeReference<T>): T {
    return jackson.convertValue(data, type)
  }

  fun process(processors: Iterable<JupyterMessageProcessor<*>>): Boolean {
    // Stops at the first processor whose process returns true, so order decides which one handles
    // the message; false means none did.
    return processors.firstOrNull { it.process(this) } != null
  }
}
