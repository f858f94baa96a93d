/*
 * Maps the channel names used in Jupyter messages to enum constants, including the NONE and ANY
 * entries.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

enum class JupyterMessageChannel(val value: String) {
  SHELL("shell"),
  IOPUB("iopub"),
  STDIN("stdin"),
  CONTROL("control"),
  HEARTBEAT("heartbeat"),
  NONE("none"),
  ANY("any"),
  ;

  companion object {
    private val values = entries.associateBy { it.value }

    /**
     * Looks the name up in a map built once from the entries; an unknown name throws
     * NullPointerException.
     */
    fun byValue(value: String): JupyterMessageChannel = values[value]!!
  }
}
