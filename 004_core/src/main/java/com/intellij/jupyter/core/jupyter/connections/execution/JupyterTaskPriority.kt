/*
 * Orders tasks by ascending value, so HIGH (0) sorts before NORMAL (100). Equal values compare as
 * equal.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

/**
 * A lower value means a higher priority.
 */
data class JupyterTaskPriority(val value: Int) : Comparable<JupyterTaskPriority> {
  override fun compareTo(other: JupyterTaskPriority): Int {
    return value.compareTo(other.value)
  }

  companion object {
    val HIGH = JupyterTaskPriority(0)
    val NORMAL = JupyterTaskPriority(100)
  }
}
