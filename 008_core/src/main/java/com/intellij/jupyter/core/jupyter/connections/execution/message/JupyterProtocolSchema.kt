/*
 * Names the top-level fields of a Jupyter message and, through its inner class, the header fields,
 * all open so a subclass can rename them for a given protocol version.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

open class JupyterProtocolSchema(
  val version: String,
  val isExplicit: Boolean = false
) {
  open val headerFieldName = "header"
  open val parentHeaderFieldName = "parent_header"
  open val contentFieldName = "content"
  open val buffersFieldName = "buffers"
  open val channelFieldsName = "channel"

  /**
   * An inner class, so it must be created from a schema instance, as the header builder does with
   * schema.JupyterProtocolHeaderSchema().
   */
  open inner class JupyterProtocolHeaderSchema {
    open val messageIdFieldName = "msg_id"
    open val usernameFieldName = "username"
    open val sessionFieldName = "session"
    open val dateFieldName = "date"
    open val messageTypeFieldName = "msg_type"
    open val versionFieldName = "version"
  }
}
