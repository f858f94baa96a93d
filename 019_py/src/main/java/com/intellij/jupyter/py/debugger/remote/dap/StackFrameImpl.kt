/*
 * Immutable data implementation of StackFrame; unlike SourceImpl, no parameter has a default, so
 * every field must be passed.
 */
package com.intellij.jupyter.py.debugger.remote.dap

/**
 * The source property narrows the interface type to SourceImpl, so only SourceImpl instances can
 * be stored here.
 */
data class StackFrameImpl(
  override val id: Int,
  override val name: String,
  override val source: SourceImpl?,
  override val line: Int,
  override val column: Int,
  override val endLine: Int?,
  override val endColumn: Int?,
  override val canRestart: Boolean?,
  override val instructionPointerReference: String?,
  override val moduleId: Any?,
  override val presentationHint: StackFramePresentationHint?
) : StackFrame
