/*
 * Lists the two variable filters, each paired with a lowercase string in value.
 */
package com.intellij.jupyter.py.debugger.remote.dap

enum class VariablesFilter(val value: String) {
  INDEXED("indexed"),
  NAMED("named")
}
