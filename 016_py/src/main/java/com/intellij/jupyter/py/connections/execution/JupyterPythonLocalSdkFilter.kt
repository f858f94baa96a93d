/*
 * Accepts an SDK only when the IDE is not DataSpell and PythonSdkUtil does not report it remote.
 */
package com.intellij.jupyter.py.connections.execution

import com.intellij.openapi.projectRoots.Sdk
import com.intellij.util.PlatformUtils
import com.jetbrains.python.sdk.legacy.PythonSdkUtil

class JupyterPythonLocalSdkFilter: JupyterPythonRemoteSdkFilter {
  override fun sdkSupported(sdk: Sdk): Boolean {
    return !PlatformUtils.isDataSpell() && !PythonSdkUtil.isRemote(sdk)
  }
}
