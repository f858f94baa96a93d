/*
 * Reads status and execution count from a Jupyter message's content.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage

val JupyterMessage.status: JupyterExecutionStatus
  get() =
    JupyterExecutionStatus.valueOf(messageContent["status"].asText().uppercase().let { if(it.startsWith("ABORT")) "ABORTED" else it })

val JupyterMessage.executionCount: Int?
  get() = messageContent.get("execution_count")?.asInt()
