// Stand-in for the host Python plug-in's SDK type.
package com.jetbrains.python.sdk

import com.intellij.openapi.projectRoots.SdkType

class PythonSdkType private constructor() : SdkType("Python SDK") {
  companion object {
    private val instance = PythonSdkType()

    @JvmStatic fun getInstance(): PythonSdkType = instance
  }
}
