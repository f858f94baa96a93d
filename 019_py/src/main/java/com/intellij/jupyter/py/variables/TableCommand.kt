/*
 * Builds a call to pydev_jupyter_vars.table_command whose single argument joins five values with
 * the __pydev_val__ separator: the command, the command type name, and start, end and format.
 */
package com.intellij.jupyter.py.variables

import com.jetbrains.python.debugger.pydev.tables.PyDevCommandParameters
import com.jetbrains.python.tables.TableCommandParameters
import com.jetbrains.python.tables.TableCommandType

object TableCommand : JupyterVarsFrameCommand {
  private const val SEPARATOR = "__pydev_val__"

  fun buildCommand(command: String, commandType: TableCommandType, tableCommandParameters: TableCommandParameters?): String {
    val argumentString = argumentsFor(command, commandType, tableCommandParameters).joinToString(SEPARATOR)
    return PythonCodeBuilder().addFunctionCall("pydev_jupyter_vars.table_command", argumentString)
      .build()
  }

  private fun argumentsFor(command: String, commandType: TableCommandType, parameters: TableCommandParameters?) =
    listOf(command, commandType.name) + standardTableArgs(parameters)

  private fun standardTableArgs(params: TableCommandParameters?): List<String> {
    val standardParams = params as? PyDevCommandParameters
    // Null parameters, or parameters that are not PyDevCommandParameters, yield empty strings
    // here, so the list always has three items. For example, command "df" with type name N, start
    // 0, end 10 and no format joins to
    // "df__pydev_val__N__pydev_val__0__pydev_val__10__pydev_val__".
    val start = standardParams?.let { it.start.toString() } ?: ""
    val end = standardParams?.let { it.end.toString() } ?: ""
    val format = standardParams?.format ?: ""

    return listOf(start, end, format)
  }
}
