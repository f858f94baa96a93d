/*
 * Builds the Python call that asks the pydev_jupyter_vars helper for a slice of an array variable.
 */
package com.intellij.jupyter.py.variables

import com.jetbrains.python.debugger.PyDebugValue

internal object ArrayCommand : JupyterVarsFrameCommand {

  fun buildCommand(variable: PyDebugValue?,
                   rowOffset: Int,
                   colOffset: Int,
                   rows: Int,
                   cols: Int,
                   format: String?): String {

    val escapedRef = variable?.evaluationExpression ?: ""
    // Joins the arguments with tabs. For example, offsets 0,0, size 10x5, format %.5f and ref arr
    // give 0\t0\t10\t5\t%.5f\tarr. A null format is written as null, and a null variable gives an
    // empty ref.
    val args = listOf(rowOffset, colOffset, rows, cols, format, escapedRef).joinToString("\t")
    return PythonCodeBuilder().addFunctionCall("pydev_jupyter_vars.get_array", args).build()
  }
}
