/*
 * Concrete step-in target: only id and label are required, and every position field defaults to
 * null.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal data class StepInTargetImpl(
  override val id: Int,
  override val label: String,
  override val line: Int? = null,
  override val column: Int? = null,
  override val endLine: Int? = null,
  override val endColumn: Int? = null,
) : StepInTarget
