package com.intellij.jupyter.py.debugger.remote.dap

/**
 * A StepInTarget can be used in the 'stepIn' request and determines into which single target the step in request is
 * targeted.
 */
internal interface StepInTarget {
  /**
   * This id is what a stepIn request passes as targetId.
   */
  val id: Int
  val label: String
  /**
   * The position fields are nullable and may be absent.
   */
  val line: Int?
  val column: Int?
  val endLine: Int?
  val endColumn: Int?
}
