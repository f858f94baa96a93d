/*
 * Extension point through which plugins decide whether a Python SDK is supported. The module-aware
 * overload accepts every SDK unless an implementation overrides it.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk

interface JupyterPythonRemoteSdkFilter {
  fun sdkSupported(sdk: Sdk) : Boolean

  fun sdkSupported(sdk: Sdk, module: Module) = true

  companion object {
    val EP = ExtensionPointName.create<JupyterPythonRemoteSdkFilter>("com.intellij.jupyter.core.jupyterPythonRemoteFilter")
  }
}
