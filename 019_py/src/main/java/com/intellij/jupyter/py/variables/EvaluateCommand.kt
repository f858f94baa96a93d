/*
 * Builds the helper's evaluate call: the expression is quote-escaped and wrapped in double quotes,
 * and doTrunc becomes a Python True or False literal.
 */
package com.intellij.jupyter.py.variables

import com.intellij.openapi.util.text.StringUtil

internal object EvaluateCommand : JupyterVarsFrameCommand {
  fun buildCommand(expression: String, doTrunc: Boolean): String {
    return PythonCodeBuilder()
      .addFunctionCallWithNoQuotedArguments("pydev_jupyter_vars.evaluate", "\"${StringUtil.escapeQuotes(expression)}\", ${ if (doTrunc) "True" else "False" }")
      .build()
  }
}
