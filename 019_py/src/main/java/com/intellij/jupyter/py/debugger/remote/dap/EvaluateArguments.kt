package com.intellij.jupyter.py.debugger.remote.dap

/** Arguments for 'evaluate' request. */
interface EvaluateArguments {
  /** An expression. */
  val expression: kotlin.String

  /** Evaluate the expression in the scope of this stack frame. If not specified, the expression is evaluated in the global scope. */
  val frameId: kotlin.Int?

  /** The mode of the expression. */
  val context: kotlin.String?

  /** Specifies details on how to format the result.
       The attribute is only honored by a debug adapter if the capability 'supportsValueFormattingOptions' is true. */
  val format: ValueFormat?
}
