/*
 * Reads comm fields from a delegated message's content. comm_id and data must be present or the
 * getters throw, while update, state and msg_id return false or null when keys are missing.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.JsonNode

class JupyterCommMessage(jupyterMessage: JupyterMessage)
  : JupyterMessage by jupyterMessage {

  val commId: String get() = messageContent["comm_id"].asText()!!
  val data: JsonNode get() = messageContent["data"]!!
  val update: Boolean get() = data["method"]?.asText() == "update"
  val state: JsonNode? get() = data["state"]
  val msgId: String? get() = state?.get("msg_id")?.asText()
}
