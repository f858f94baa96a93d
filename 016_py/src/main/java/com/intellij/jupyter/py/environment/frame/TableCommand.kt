/*
 * Builds a pydev_jupyter_vars.table_command call whose single argument packs the command, the
 * command type name and the range and format options into one string joined by __pydev_val__.
 */
package com.intellij.jupyter.py.environment.frame

import com.intellij.jupyter.py.variables.PythonCodeBuilder
import com.jetbrains.python.debugger.pydev.tables.PyDevCommandParameters
import com.jetbrains.python.tables.TableCommandParameters
import com.jetbrains.python.tables.TableCommandType

object TableCommand : JupyterVarsFrameCommand {
  private const val SEPARATOR = "__pydev_val__"
  fun buildCommand(command: String, commandType: TableCommandType, tableCommandParameters: TableCommandParameters?): String {
    val argumentString = argumentsFor(command, commandType, tableCommandParameters).joinToString(separator = SEPARATOR)

    return PythonCodeBuilder()
      .addFunctionCall("pydev_jupyter_vars.table_command", argumentString)
      .build()
  }

  private fun argumentsFor(command: String, commandType: TableCommandType, parameters: TableCommandParameters?): List<String> {
    val baseArgs = listOf(command, commandType.name)
    return baseArgs + standardTableArgs(parameters)
  }

  /**
   * Parameters that are null or not PyDevCommandParameters become empty strings, so there are
   * always three slots; with no parameters, command c yields c, the type name, then three empty
   * fields, each separated by __pydev_val__.
   */
  private fun standardTableArgs(params: TableCommandParameters?): List<String> {
    val standardParams = (params as? PyDevCommandParameters)
    val start = standardParams?.start?.toString() ?: ""
    val end = standardParams?.end?.toString() ?: ""
    val format = standardParams?.format ?: ""
    return listOf(start, end, format)
  }
}
