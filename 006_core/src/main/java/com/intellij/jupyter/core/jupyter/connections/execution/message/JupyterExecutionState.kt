/*
 * Maps each execution-state string to its enum constant through a lookup table built once from the
 * entries.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

enum class JupyterExecutionState(val value: String) {
  STARTING("starting"), BUSY("busy"), IDLE("idle"), ERROR("error");

  companion object {
    private val values: Map<String, JupyterExecutionState> = entries.associateBy { it.value }

    fun byValue(value: String): JupyterExecutionState {
      // An unknown string makes the !! throw a NullPointerException rather than return null.
      return values[value]!!
    }
  }
}
