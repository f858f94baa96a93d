/*
 * Holds the arguments of a stackTrace request: the thread to inspect, plus optional paging and
 * format fields that stay null unless set.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal data class StackTraceArgumentsImpl(
  override val threadId: Int,
  override val startFrame: Int? = null,
  override val levels: Int? = null,
  override val format: StackFrameFormat? = null,
) : StackTraceArguments
