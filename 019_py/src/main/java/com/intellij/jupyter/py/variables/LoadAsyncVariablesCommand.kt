package com.intellij.jupyter.py.variables

import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.pydev.GetVariableCommand

object LoadAsyncVariablesCommand : JupyterVarsFrameCommand {
  /**
   * Values are joined with `__pydev_val__` into a single argument.
   *
   * Method returns command in format:
   *
   * ```
   *   pydev_jupyter_vars.load_full_value("name1__pydev_val__name2__pydev_val__...")
   * ```
   */
  fun buildCommand(pyAsyncValues: List<PyFrameAccessor.PyAsyncValue<String>>): String {
    // Each value's debug value becomes one evaluation expression; an empty list yields an empty
    // string argument, not a missing one.
    val evaluationExpressions = pyAsyncValues.map { GetVariableCommand.composeName(it.debugValue) }
    val values = evaluationExpressions.joinToString("__pydev_val__")
    // The joined names go through the quoted argument form, so quotes inside names are escaped
    // before reaching Python.
    return PythonCodeBuilder().addFunctionCall("pydev_jupyter_vars.load_full_value", values).build()
  }
}
