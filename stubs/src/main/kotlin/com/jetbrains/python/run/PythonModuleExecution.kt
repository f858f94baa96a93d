// Stand-in for the Python plug-in's description of a `python -m module` run on a target: working directory, module, parameters and environment as target values.
package com.jetbrains.python.run

import com.intellij.execution.target.TargetEnvironment
import java.util.function.Function

class PythonModuleExecution {
  var workingDir: Function<TargetEnvironment, String>? = null
  var moduleName: String? = null
  val parameters: MutableList<Function<TargetEnvironment, String>> = mutableListOf()
  val envs: MutableMap<String, Function<TargetEnvironment, String>> = linkedMapOf()
  val pythonPath: MutableList<Function<TargetEnvironment, String>> = mutableListOf()
}
