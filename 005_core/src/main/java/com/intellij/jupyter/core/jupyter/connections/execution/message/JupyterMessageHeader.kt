/*
 * A message header as typed fields for id, user, session, date, type and protocol version, plus
 * its JSON object form.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId

interface JupyterMessageHeader {

  val messageId: JupyterMessageId

  val username: String

  val sessionId: JupyterNotebookSessionId?

  val date: String?

  val messageType: JupyterMessageType

  val version: String?

  val json: ObjectNode
}
