/*
 * Builds Python code that copies the IDE's current values-loading policy into
 * pydevd_xml.LOAD_VALUES_POLICY in the kernel, picking the ValuesPolicy member by the setting's
 * string form.
 */
package com.intellij.jupyter.py.environment.frame

import com.intellij.jupyter.py.variables.PythonCodeBuilder
import com.jetbrains.python.debugger.settings.PyDebuggerSettings

object UpdatePolicyCommand : JupyterVarsFrameCommand {
  fun buildCommand(): String {
    val valuesPolicy = PyDebuggerSettings.getInstance().valuesPolicy
    return PythonCodeBuilder()
      .addDoNotWriteBytecodePrefix()
      .addImport(
        "_pydevd_bundle.pydevd_xml"
      )
      .addCode(
        "_pydevd_bundle.pydevd_xml.LOAD_VALUES_POLICY = _pydevd_bundle.pydevd_constants.ValuesPolicy.$valuesPolicy"
      )
      .build()
  }
}
