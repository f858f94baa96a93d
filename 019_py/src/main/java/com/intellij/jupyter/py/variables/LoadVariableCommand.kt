/*
 * Builds Python source that calls pydev_jupyter_vars.get_variable, passing the one full variable
 * name as a double-quoted string argument.
 */
package com.intellij.jupyter.py.variables

object LoadVariableCommand : JupyterVarsFrameCommand {
  /**
   * Composes command in the following format:
   *
   * ```
   * pydev_jupyter_vars.get_variable("fullVarName")
   * ```
   */
  fun buildCommand(fullVarName: String): String {
    return PythonCodeBuilder().addFunctionCall("pydev_jupyter_vars.get_variable", fullVarName).build()
  }
}
