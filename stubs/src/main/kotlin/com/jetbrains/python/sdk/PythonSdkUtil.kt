// Stand-in for the host Python plug-in's SDK lookup: the SDK set on a module (see PySdkExt).
package com.jetbrains.python.sdk

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk

object PythonSdkUtil {
  @JvmStatic fun findPythonSdk(module: Module?): Sdk? = module?.pythonSdk
}
