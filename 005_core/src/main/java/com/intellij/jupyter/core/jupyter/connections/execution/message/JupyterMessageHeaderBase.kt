/*
 * A header kept directly in a Jackson ObjectNode. Each property reads and writes the node under a
 * field name taken from the protocol header schema. JupyterMessageHeaderBuilderBase.build fills it
 * by setting each property in turn, and toString serializes the same node.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.openapi.diagnostic.Logger
import java.lang.invoke.MethodHandles

internal class JupyterMessageHeaderBase(override val json: ObjectNode,
                                        private val schema: JupyterProtocolSchema.JupyterProtocolHeaderSchema)
  : JupyterMessageHeader {

  override var messageId: JupyterMessageId
    get() = JupyterMessageId(json[schema.messageIdFieldName].asText())
    set(value) = json.put(schema.messageIdFieldName, value.value)

  override var username: String
    get() = json[schema.usernameFieldName].asText()
    set(value) = json.put(schema.usernameFieldName, value)

  override var sessionId: JupyterNotebookSessionId?
    get() = json[schema.sessionFieldName]?.takeUnless { it.isNull }?.asText()?.let { JupyterNotebookSessionId(it) }
    set(value) {
      // Assigning null leaves any existing session field as it is instead of removing it.
      if (value != null) {
        json.put(schema.sessionFieldName, value.value)
      }
    }

  override var date: String?
    get() = json[schema.dateFieldName].asText()
    set(value) = json.put(schema.dateFieldName, value)

  override var messageType: JupyterMessageType
    get() {
      // A missing or unrecognized type string is logged and read as NONE instead of throwing.
      return try {
        JupyterMessageType.byValue(json[schema.messageTypeFieldName].asText())
      }
      catch (e: Exception) {
        LOG.warn("Message of unknown type: $json")
        JupyterMessageType.NONE
      }
    }
    set(value) = json.put(schema.messageTypeFieldName, value.value)

  override var version: String?
    get() = json[schema.versionFieldName].asText()
    set(value) {
      // As with sessionId, a null version writes nothing.
      if (value != null) {
        json.put(schema.versionFieldName, value)
      }
    }

  override fun toString(): String = jackson.writeValueAsString(json)

  companion object {
    val LOG: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())
  }
}
