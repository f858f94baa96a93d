/*
 * Kernel states keyed by their protocol strings, with lookup by string.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

enum class JupyterKernelState(val value: String) {
  STARTING("starting"),
  BUSY("busy"),
  IDLE("idle"),
  ERROR("error");

  companion object {
    private val values = entries.associateBy { it.value }
    /**
     * An unknown string throws NullPointerException.
     */
    fun byValue(value: String): JupyterKernelState = values[value]!!
  }

  /**
   * STARTING also counts as busy.
   */
  fun isBusy(): Boolean = setOf(BUSY, STARTING).contains(this)
}
