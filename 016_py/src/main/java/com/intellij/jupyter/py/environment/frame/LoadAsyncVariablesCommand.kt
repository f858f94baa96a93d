/*
 * Builds one Python call that asks pydev_jupyter_vars to load full values for several variables,
 * passing their composed names in list order as one string joined by __pydev_val__.
 */
package com.intellij.jupyter.py.environment.frame

import com.intellij.jupyter.py.variables.PythonCodeBuilder
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.pydev.GetVariableCommand

object LoadAsyncVariablesCommand : JupyterVarsFrameCommand {
  fun buildCommand(pyAsyncValues: List<PyFrameAccessor.PyAsyncValue<String>>): String {
    val evaluationExpressions = pyAsyncValues.map { GetVariableCommand.composeName(it.debugValue) }
    val values = evaluationExpressions.joinToString("__pydev_val__")
    return PythonCodeBuilder().addFunctionCall("pydev_jupyter_vars.load_full_value", values).build()
  }
}
