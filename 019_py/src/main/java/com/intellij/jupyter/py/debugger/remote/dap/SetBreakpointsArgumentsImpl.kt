/*
 * Immutable setBreakpoints arguments: a source and nullable breakpoints, with lines and
 * sourceModified defaulting to null.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class SetBreakpointsArgumentsImpl(
  override val source: Source,
  override val breakpoints: List<SourceBreakpoint>?,
  override val lines: List<Int>? = null,
  override val sourceModified: Boolean? = null
) : SetBreakpointsArguments
