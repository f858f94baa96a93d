// Stand-in for the host's wait for Python SDKs being created for a module: the stand-in host creates none in the background.
package com.jetbrains.python.sdk.configuration

import com.intellij.openapi.module.Module

object PythonSdkCreationWaiter {
  suspend fun waitCreatingSdk(module: Module) {}

  fun isCreatingSdk(module: Module): Boolean = false
}
