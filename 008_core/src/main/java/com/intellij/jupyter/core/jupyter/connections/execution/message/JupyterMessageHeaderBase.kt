/*
 * Gives typed access to a header's json, with every getter and setter reading or writing the
 * shared ObjectNode directly under field names taken from the header schema. No field is cached,
 * so changes made through the setters or straight to json show up at once in both.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.openapi.diagnostic.Logger
import java.lang.invoke.MethodHandles

class JupyterMessageHeaderBase(
  override val json: ObjectNode,
  private val schema: JupyterProtocolSchema.JupyterProtocolHeaderSchema
) : JupyterMessageHeader {
  /**
   * A new JupyterMessageId wrapper is built from the json text on every read.
   */
  override var messageId: JupyterMessageId
    get() = JupyterMessageId(json.get(schema.messageIdFieldName).asText())
    set(value) {
      json.put(schema.messageIdFieldName, value.id)
    }
  override var username: String
    get() = json.get(schema.usernameFieldName).asText()
    set(value) {
      json.put(schema.usernameFieldName, value)
    }
  /**
   * A missing field and an explicit JSON null both read as null; setting null leaves any existing
   * value in place.
   */
  override var session: JupyterNotebookSessionId?
    get() = json.get(schema.sessionFieldName)?.takeUnless { it.isNull }?.asText()
      ?.let { JupyterNotebookSessionId(it) }
    set(value) {
      value?.let {
        json.put(schema.sessionFieldName, it.id)
      }
    }

  override var date: String?
    get() = json.get(schema.dateFieldName).asText()
    set(value) {
      json.put(schema.dateFieldName, value)
    }
  /**
   * byValue throws on an unknown string and on a missing field, so both cases are logged and
   * reported as NONE instead of failing the read.
   */
  override var messageType: JupyterMessageType
    get() = try {
      JupyterMessageType.byValue(json.get(schema.messageTypeFieldName).asText())
    } catch (exc: Exception) {
      LOG.warn("Message of unknown type: $json")
      JupyterMessageType.NONE
    }
    set(value) {
      json.put(schema.messageTypeFieldName, value.value)
    }

  /**
   * As with session, setting null does not remove a version already stored.
   */
  override var version: String?
    get() = json.get(schema.versionFieldName).asText()
    set(value) {
      value?.let {
        json.put(schema.versionFieldName, it)
      }
    }

  /**
   * Serializes the live json, so it reflects any changes made through the setters.
   */
  override fun toString(): String = jackson.writeValueAsString(json)

  companion object {
    // Logs the unknown message types that the messageType getter falls back from.
    val LOG: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())
  }
}
