/*
 * Builds the helper calls that load an image in chunks. The command type picks either a start-load
 * call or a chunk-load call, and each call takes one string of arguments joined by a separator
 * token.
 */
package com.intellij.jupyter.py.variables

import com.jetbrains.python.debugger.pydev.tables.PyDevImageCommandParameters
import com.jetbrains.python.tables.TableCommandParameters
import com.jetbrains.python.tables.TableCommandType

internal object ImageCommand : JupyterVarsFrameCommand {

  private const val SEPARATOR = "__pydev_val__"

  fun buildCommand(command: String,
                   commandType: TableCommandType,
                   tableCommandParameters: TableCommandParameters?): String {
    // Any type other than IMAGE_START_CHUNK_LOAD goes to the chunk-load function.
    val functionId =
      if (commandType == TableCommandType.IMAGE_START_CHUNK_LOAD) "pydev_jupyter_vars.image_start_load_table_command"
      else "pydev_jupyter_vars.image_load_chunk_table_command"
    val args = arrayListOf(command, commandType.name)
    // Only chunk loads add an offset and an image id, and missing parameters become empty strings.
    // For example, command cmd, offset 4096 and id img1 give
    // cmd__pydev_val__IMAGE_CHUNK_LOAD__pydev_val__4096__pydev_val__img1. Other types add a single
    // empty field.
    if (commandType == TableCommandType.IMAGE_CHUNK_LOAD) {
      val imageCommandParameters = tableCommandParameters as? PyDevImageCommandParameters
      args += imageCommandParameters?.offset?.toString() ?: ""
      args += imageCommandParameters?.imageId ?: ""
    }
    else args += ""
    val joinedArgs = args.joinToString(SEPARATOR)
    return PythonCodeBuilder().addFunctionCall(functionId, joinedArgs).build()
  }
}
