// Stand-in for the host Python plug-in's InterpreterTarget: where an SDK's interpreter runs, as the execution types SDKs report here.
package com.jetbrains.python.statistics

object InterpreterTarget {
  val LOCAL: PyExecutionType = PyExecutionType("local")
  val TARGET_WSL: PyExecutionType = PyExecutionType("wsl")
  val REMOTE_WSL: PyExecutionType = PyExecutionType("wsl")
}
