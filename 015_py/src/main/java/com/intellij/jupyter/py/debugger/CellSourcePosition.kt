package com.intellij.jupyter.py.debugger

import com.intellij.xdebugger.XSourcePosition

data class CellSourcePosition(
  val start: XSourcePosition,
) {
  // Positions are equal when they point to the same line of the same file path
  override fun equals(other: Any?): Boolean {
    return other is CellSourcePosition &&
           start.file.path == other.start.file.path &&
           start.line == other.start.line
  }

  override fun hashCode(): Int {
    // Uses the same fields as equals, so equal positions hash alike; line offsets the path hash.
    return start.file.path.hashCode() * 31 + start.line
  }
}
