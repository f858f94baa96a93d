package com.intellij.jupyter.py.connections.execution

import com.intellij.openapi.projectRoots.Sdk
import com.intellij.util.PlatformUtils
import com.jetbrains.python.sdk.PythonSdkUtil

/**
 * Accepts only local SDKs, and none at all in DataSpell.
 */
// Also the core's filter of the same point (the managed server's settings page reads it), with the same member.
internal class JupyterPythonLocalSdkFilter : JupyterPythonRemoteSdkFilter,
                                             com.intellij.jupyter.core.jupyter.connections.configuration.JupyterPythonRemoteSdkFilter {
  override fun sdkSupported(sdk: Sdk): Boolean {
    return !PlatformUtils.isDataSpell() && !PythonSdkUtil.isRemote(sdk)
  }
}
