/*
 * Builds a Python snippet that skips writing bytecode, imports the pydevd XML module and sets its
 * value-loading policy to the PyDebuggerSettings choice.
 */
package com.intellij.jupyter.py.variables

import com.jetbrains.python.debugger.settings.PyDebuggerSettings

object UpdatePolicyCommand : JupyterVarsFrameCommand {
  fun buildCommand() : String {
    val policy = PyDebuggerSettings.getInstance().valuesPolicy

    return PythonCodeBuilder()
      .addDoNotWriteBytecodePrefix()
      .addImport("_pydevd_bundle.pydevd_xml")
      .addCode("_pydevd_bundle.pydevd_xml.LOAD_VALUES_POLICY = _pydevd_bundle.pydevd_constants.ValuesPolicy.${policy}")
      .build()
  }
}
