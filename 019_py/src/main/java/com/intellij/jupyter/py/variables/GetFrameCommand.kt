/*
 * Builds a script that imports pydev_jupyter_vars with bytecode writing disabled and then asks it
 * for the frame of the given group type.
 */
package com.intellij.jupyter.py.variables

import com.jetbrains.python.debugger.pydev.ProcessDebugger

internal object GetFrameCommand : JupyterVarsFrameCommand {
  fun buildCommand(type: ProcessDebugger.GROUP_TYPE): String {
    return PythonCodeBuilder()
      .addDoNotWriteBytecodePrefix()
      .addImport("pydev_jupyter_vars")
      .addFunctionCallWithNoQuotedArguments("pydev_jupyter_vars.get_frame", type.ordinal.toString())
      .build()
  }
}
