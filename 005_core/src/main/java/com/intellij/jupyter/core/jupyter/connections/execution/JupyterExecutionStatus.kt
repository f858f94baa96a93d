/*
 * Reads status and execution count from a kernel reply and maps the status text onto the enum,
 * ignoring case.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage

val JupyterMessage.status: JupyterExecutionStatus
  get() = messageContent["status"].asText().uppercase().let {
    // Any value beginning with ABORT after uppercasing, such as "aborted", maps to ABORTED; other
    // unknown values make valueOf throw.
    if (it.startsWith("ABORT")) {
      JupyterExecutionStatus.ABORTED
    }
    else {
      JupyterExecutionStatus.valueOf(it)
    }
  }

val JupyterMessage.safeExecutionStatus: JupyterExecutionStatus?
  get() {
    // Returns null instead of throwing when the field is absent or names no enum entry.
    val status = messageContent["status"]?.asText()?.uppercase() ?: return null

    return if (status.startsWith("ABORT")) {
      JupyterExecutionStatus.ABORTED
    }
    else {
      if (JupyterExecutionStatus.entries.map { it.name }.contains(status)) JupyterExecutionStatus.valueOf(status) else null
    }
  }

val JupyterMessage.executionCount: Int?
  get() = messageContent["execution_count"]?.asInt()

/**
 * The status a kernel reports for a finished execution in its execute_reply.
 */
enum class JupyterExecutionStatus {
  OK, ERROR, ABORTED
}
