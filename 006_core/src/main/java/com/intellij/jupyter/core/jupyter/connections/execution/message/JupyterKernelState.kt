/*
 * Maps kernel status strings to entries; STARTING and BUSY count as busy, IDLE and ERROR as idle.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

enum class JupyterKernelState(val value: String) {
  STARTING("starting"),
  BUSY("busy"),
  IDLE("idle"),
  ERROR("error");

  val isBusy: Boolean
    get() = this in setOf(BUSY, STARTING)

  val isIdle: Boolean
    get() = this in setOf(IDLE, ERROR)

  companion object {
    private val values = entries.associateBy { it.value }

    // Throws NullPointerException for any string that matches no entry.
    fun byValue(value: String): JupyterKernelState = values[value]!!
  }
}
