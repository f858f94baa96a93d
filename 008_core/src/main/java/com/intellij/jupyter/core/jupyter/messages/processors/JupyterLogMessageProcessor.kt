/*
 * Handles log messages from the frontend by writing high-severity ones to the logger as warnings
 * and dropping all others.
 */
package com.intellij.jupyter.core.jupyter.messages.processors

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.openapi.diagnostic.logger

class JupyterLogMessageProcessor : JupyterMessageProcessor<LogMessage>("log", LogMessage::class.java) {
  override fun process(dataFromMessage: LogMessage, buffers: List<String>, metadata: JsonNode) {
    if (dataFromMessage.highSeverity) {
      logger<JupyterLogMessageProcessor>().warn(dataFromMessage.message)
    }
  }
}
