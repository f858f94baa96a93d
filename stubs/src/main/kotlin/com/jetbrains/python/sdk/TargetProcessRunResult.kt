// Stand-in for the host Python plug-in's TargetProcessRunResult: a started process with its target environment and command line.
package com.jetbrains.python.sdk

typealias TargetProcessRunResult = PythonExecuteUtils.TargetProcessRunResult
