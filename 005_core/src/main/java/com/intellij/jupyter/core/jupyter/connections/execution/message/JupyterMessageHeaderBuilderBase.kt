/*
 * Holds header field values and turns them into a JupyterMessageHeaderBase on build. Each call to
 * build makes a new ObjectNode and writes the fields through the header's own setters, so the
 * field names follow the schema's header layout and the protocol version comes from the schema.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadataAwareBase

open class JupyterMessageHeaderBuilderBase(override val messageId: JupyterMessageId,
                                           override var username: String = "username",
                                           override var sessionId: JupyterNotebookSessionId? = null,
                                           override var date: String? = null,
                                           override var messageType: JupyterMessageType,
                                           override val schema: JupyterProtocolSchema)
  : JupyterMetadataAwareBase(), JupyterMessageHeaderBuilder {

  override val content: ObjectNode = jackson.createObjectNode()

  override fun build(): JupyterMessageHeader {
    val node = jackson.createObjectNode()
    return JupyterMessageHeaderBase(node, schema.JupyterProtocolHeaderSchema()).apply {
      this.messageId = this@JupyterMessageHeaderBuilderBase.messageId
      this.username = this@JupyterMessageHeaderBuilderBase.username
      // Because the setter skips null, a null sessionId leaves the session field out of the JSON
      // entirely.
      this.sessionId = this@JupyterMessageHeaderBuilderBase.sessionId
      this.date = this@JupyterMessageHeaderBuilderBase.date
      this.messageType = this@JupyterMessageHeaderBuilderBase.messageType
      // A null schema version likewise leaves the version field out.
      this.version = this@JupyterMessageHeaderBuilderBase.schema.version
    }
  }
}
