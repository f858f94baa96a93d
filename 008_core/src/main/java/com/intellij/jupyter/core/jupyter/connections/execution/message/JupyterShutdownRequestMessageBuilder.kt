/*
 * Builds a Jupyter shutdown request for the control channel. The session id and schema fall back
 * to defaults when they are omitted.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.intellij.jupyter.core.jackson

class JupyterShutdownRequestMessageBuilder(sessionId: String? = null, schema: JupyterProtocolSchema = createProtocolSchema()) :
  JupyterMessageBuilderBase(
    createHeader(sessionId, JupyterMessageType.SHUTDOWN_REQUEST, schema),
    null,
    listOf(),
    jackson.createObjectNode()
      .put("restart", false),
    JupyterMessageChannel.CONTROL,
    schema,
  )
