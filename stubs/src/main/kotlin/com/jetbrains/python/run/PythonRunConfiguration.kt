// Stand-in for the Python plug-in's run configuration of a Python script: the script, its module and how it runs.
package com.jetbrains.python.run

import com.intellij.openapi.module.Module

class PythonRunConfiguration(val module: Module, var scriptName: String) {
  var workingDirectory: String? = null
  var showCommandLineAfterwards: Boolean = false
}
