/*
 * Holds the header values in plain properties and copies them into a fresh json-backed header on
 * each build call, so later edits to the builder do not reach headers already built.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadataAwareBase

/**
 * Common data across all message types
 */
open class JupyterMessageHeaderBuilderBase(
  override val messageId: JupyterMessageId,
  override var username: String = "username",
  override var session: JupyterNotebookSessionId? = null,
  override var date: String? = null,
  override var messageType: JupyterMessageType,
  override val schema: JupyterProtocolSchema
) : JupyterMetadataAwareBase(), JupyterMessageHeaderBuilder {

  /**
   * Each builder gets its own empty content node in place of the one declared in the base class.
   */
  override val content: ObjectNode = jackson.createObjectNode()

  /**
   * Example: with session left null the session setter skips the write, so the built json simply
   * has no session field.
   */
  override fun build(): JupyterMessageHeader {
    val headerJson = jackson.createObjectNode()
    // The header schema is an inner instance bound to this builder's schema, so it uses that
    // schema's field names.
    return JupyterMessageHeaderBase(headerJson, schema.JupyterProtocolHeaderSchema()).apply {
      this.messageId = this@JupyterMessageHeaderBuilderBase.messageId
      this.username = this@JupyterMessageHeaderBuilderBase.username
      this.session = this@JupyterMessageHeaderBuilderBase.session
      this.date = this@JupyterMessageHeaderBuilderBase.date
      this.messageType = this@JupyterMessageHeaderBuilderBase.messageType
      // The version comes from this builder's protocol schema and is not one of the builder's own
      // settable values.
      this.version = schema.version
    }
  }
}
