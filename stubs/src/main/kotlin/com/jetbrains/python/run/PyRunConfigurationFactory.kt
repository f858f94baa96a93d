// Stand-in for the Python plug-in's factory of Python run configurations.
package com.jetbrains.python.run

import com.intellij.openapi.module.Module

open class PyRunConfigurationFactory {
  open fun createPythonScriptRunConfiguration(module: Module, scriptFilePath: String): PythonRunConfiguration =
    PythonRunConfiguration(module, scriptFilePath)

  companion object {
    private val instance = PyRunConfigurationFactory()
    @JvmStatic fun getInstance(): PyRunConfigurationFactory = instance
  }
}
