// Stand-in for the Python plug-in's setup of a target command line that runs the SDK's interpreter.
package com.jetbrains.python.sdk

import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.openapi.projectRoots.Sdk

fun configureBuilderToRunPythonOnTarget(sdk: Sdk, builder: TargetedCommandLineBuilder) {
  builder.setExePath(sdk.homePath ?: error("SDK $sdk has no interpreter"))
}
