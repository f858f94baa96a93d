package com.intellij.jupyter.py.connections.execution

import com.intellij.openapi.projectRoots.Sdk
import com.intellij.util.PlatformUtils
import com.jetbrains.python.sdk.PythonSdkUtil

/**
 * Accepts only local SDKs, and none at all in DataSpell.
 */
internal class JupyterPythonLocalSdkFilter : JupyterPythonRemoteSdkFilter {
  override fun sdkSupported(sdk: Sdk): Boolean {
    return !PlatformUtils.isDataSpell() && !PythonSdkUtil.isRemote(sdk)
  }
}
