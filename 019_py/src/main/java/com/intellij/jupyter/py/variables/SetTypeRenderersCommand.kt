/*
 * Builds Python source that adds the do-not-write-bytecode prefix, imports pydev_jupyter_vars and
 * calls its set_user_type_renderers with renderer descriptions built by pydev's
 * SetUserTypeRenderersCommand.createMessage.
 */
package com.intellij.jupyter.py.variables

import com.jetbrains.python.debugger.PyUserTypeRenderer
import com.jetbrains.python.debugger.pydev.SetUserTypeRenderersCommand

object SetTypeRenderersCommand: JupyterVarsFrameCommand {
  fun buildCommand(userTypeRenderers: ArrayList<PyUserTypeRenderer>): String {
    val userTypeRendererMessages = SetUserTypeRenderersCommand.createMessage(userTypeRenderers)
    val builder = PythonCodeBuilder().addDoNotWriteBytecodePrefix()
      .addImport("pydev_jupyter_vars")
    return builder.addFunctionCall("pydev_jupyter_vars.set_user_type_renderers", userTypeRendererMessages)
      .build()
  }
}
