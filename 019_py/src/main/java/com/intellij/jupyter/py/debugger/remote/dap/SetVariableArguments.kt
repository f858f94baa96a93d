/*
 * Contract for setVariable arguments: the container reference, variable name, new value text and
 * optional format.
 */
package com.intellij.jupyter.py.debugger.remote.dap

interface SetVariableArguments {
  val variablesReference: Int
  val name: String
  val value: String
  val format: ValueFormat?
}
