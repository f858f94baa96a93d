/*
 * Stepping granularities, each paired with its lowercase wire string in value.
 */
package com.intellij.jupyter.py.debugger.remote.dap

enum class SteppingGranularity(val value: String) {
  STATEMENT("statement"),
  LINE("line"),
  INSTRUCTION("instruction")
}
