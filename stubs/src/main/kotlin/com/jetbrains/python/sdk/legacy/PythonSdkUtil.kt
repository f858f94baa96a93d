// Stand-in for the host Python plug-in's SDK lookup under its newer package: the same answers as com.jetbrains.python.sdk.PythonSdkUtil.
package com.jetbrains.python.sdk.legacy

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk

object PythonSdkUtil {
  @JvmStatic fun findPythonSdk(module: Module?): Sdk? = com.jetbrains.python.sdk.PythonSdkUtil.findPythonSdk(module)

  @JvmStatic fun isRemote(sdk: Sdk?): Boolean = com.jetbrains.python.sdk.PythonSdkUtil.isRemote(sdk)
}
