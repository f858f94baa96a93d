/*
 * Builds the Python call that asks pydev_jupyter_vars to return one variable by its full name.
 */
package com.intellij.jupyter.py.environment.frame

import com.intellij.jupyter.py.variables.PythonCodeBuilder

object LoadVariableCommand : JupyterVarsFrameCommand {
  fun buildCommand(fullVarName: String): String {
    return PythonCodeBuilder()
      .addFunctionCall("pydev_jupyter_vars.get_variable", fullVarName)
      .build()
  }
}
