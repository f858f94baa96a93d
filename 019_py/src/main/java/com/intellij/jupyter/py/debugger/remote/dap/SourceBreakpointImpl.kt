/*
 * Immutable data implementation of SourceBreakpoint; only line is required and every other field
 * defaults to null.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class SourceBreakpointImpl(
  override val line: Int,
  override val column: Int? = null,
  override val condition: String? = null,
  override val hitCondition: String? = null,
  override val logMessage: String? = null

) : SourceBreakpoint
