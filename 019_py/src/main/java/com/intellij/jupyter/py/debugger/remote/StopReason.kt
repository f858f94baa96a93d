/*
 * Reasons a debugged program may stop, each paired with a lowercase text value; multi-word ones
 * keep a space.
 */
package com.intellij.jupyter.py.debugger.remote

enum class StopReason(val value: String) {
  STEP("step"),
  BREAKPOINT("breakpoint"),
  EXCEPTION("exception"),
  PAUSE("pause"),
  ENTRY("entry"),
  GOTO("goto"),
  FUNCTION_BREAKPOINT("function breakpoint"),
  DATA_BREAKPOINT("data breakpoint"),
  INSTRUCTION_BREAKPOINT("instruction breakpoint")
}
