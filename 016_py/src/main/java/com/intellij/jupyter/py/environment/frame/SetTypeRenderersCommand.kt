/*
 * Builds Python code that imports pydev_jupyter_vars and passes the user type renderers to
 * set_user_type_renderers, encoded in the same message format as the pydev
 * SetUserTypeRenderersCommand.
 */
package com.intellij.jupyter.py.environment.frame

import com.intellij.jupyter.py.variables.PythonCodeBuilder
import com.jetbrains.python.debugger.PyUserTypeRenderer
import com.jetbrains.python.debugger.pydev.SetUserTypeRenderersCommand

object SetTypeRenderersCommand : JupyterVarsFrameCommand {
  fun buildCommand(userTypeRenderers: ArrayList<PyUserTypeRenderer>): String {
    val userTypeRendererMessages = SetUserTypeRenderersCommand.createMessage(userTypeRenderers)
    return PythonCodeBuilder()
      .addDoNotWriteBytecodePrefix()
      .addImport("pydev_jupyter_vars")
      .addFunctionCall("pydev_jupyter_vars.set_user_type_renderers", userTypeRendererMessages)
      .build()
  }
}
