package com.intellij.jupyter.core.jupyter.connections.execution.message

enum class JupyterMessageChannel(val value: String) {
  // edge from Client to Kernel
  // for execution and 1:1 msg requests
  // edge from Kernel to Client to communicate: shell reply msg
  // out of execution
  SHELL("shell"),

  // edge from Kernel to Client
  // pub/sub
  IOPUB("iopub"),

  // edge from Client to Kernel
  // edge from Kernel to Client to request input
  // msg requests
  STDIN("stdin"),

  // edge from Client to Kernel
  // for execution and 1:1 msg requests
  // edge from Kernel to Client to communicate: control reply msg
  // out of execution
  // same as `SHELL`, but in a separate thread (highest priority), control messages are never queued behind execution tasks
  CONTROL("control"),
  HEARTBEAT("heartbeat"),
  NONE("none"),
  ANY("any") // for internal purposes
  ;
  companion object {
    private val values = JupyterMessageChannel.values().associateBy { it.value }

    fun byValue(value: String): JupyterMessageChannel {
      // Throws on any string that matches no channel value, e.g. "Shell" with a capital letter.
      return values[value]!!
    }
  }
}
