/*
 * The mutable field values of a header before it is built; build combines the current values with
 * the schema to make a JupyterMessageHeader.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId

interface JupyterMessageHeaderBuilder {
  val messageId: JupyterMessageId

  var username: String

  var sessionId: JupyterNotebookSessionId?

  var date: String?

  val messageType: JupyterMessageType

  val schema: JupyterProtocolSchema

  fun build(): JupyterMessageHeader
}
