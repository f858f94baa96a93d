package com.intellij.jupyter.py.debugger

import com.intellij.xdebugger.XSourcePosition

/**
 * Source position of a cell execution debug line.
 *
 * It overrides equals and hashCode to compare only the file path and the line of [start].
 */
data class JupyterCellSourcePosition(val start: XSourcePosition) {
  /**
   * Two positions match when they share file path and start line, whatever their column or offset.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is JupyterCellSourcePosition) return false
    return start.file.path == other.start.file.path && start.line == other.start.line
  }

  override fun hashCode(): Int {
    // Hash uses the same two fields as equals, keeping equal positions in one hash bucket.
    return start.file.path.hashCode() * 31 + start.line
  }
}
