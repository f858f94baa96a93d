/*
 * Collects the Python SDKs on which Jupyter can run, using filters registered at an extension
 * point.
 */
package com.intellij.jupyter.py.connections.execution

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.statistics.getSdks

/**
 * Filters Python SDKs on which Jupyter can run.
 */
interface JupyterPythonRemoteSdkFilter {
  fun sdkSupported(sdk: Sdk): Boolean

  companion object {
    val EP : ExtensionPointName<JupyterPythonRemoteSdkFilter> = ExtensionPointName.create("com.intellij.jupyter.core.jupyterPythonRemoteFilter")
    /**
     * Each project SDK is kept once if any registered filter accepts it, so with no filters
     * registered the list is empty.
     */
    fun listSupportedSdks(project: Project): List<Sdk> = project.getSdks().distinct().filter { EP.extensionList.any { filter -> filter.sdkSupported(it) } }
  }
}
