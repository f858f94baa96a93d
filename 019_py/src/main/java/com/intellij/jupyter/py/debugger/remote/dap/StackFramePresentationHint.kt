package com.intellij.jupyter.py.debugger.remote.dap

//"normal", "label", "subtle"
enum class StackFramePresentationHint(val value: String) {
  /**
   * The lowercase value strings are the wire form, not the enum names.
   */
  NORMAL("normal"),
  LABEL("label"),
  SUBTLE("subtle");
}
