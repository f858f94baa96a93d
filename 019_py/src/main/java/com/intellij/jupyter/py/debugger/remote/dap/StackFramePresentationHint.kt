package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonValue

//"normal", "label", "subtle"
enum class StackFramePresentationHint(@JsonValue val value: String) {
  /**
   * The lowercase value strings are the wire form, read and written through JsonValue, not the
   * enum names.
   */
  NORMAL("normal"),
  LABEL("label"),
  SUBTLE("subtle");
}
