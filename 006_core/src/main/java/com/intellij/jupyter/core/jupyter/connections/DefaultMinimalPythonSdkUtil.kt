/*
 * A no-op MinimalPythonSdkUtil that knows no SDKs, finds none by path or key, has no Python SDK
 * type, and reports any SDK as local and valid.
 */
package com.intellij.jupyter.core.jupyter.connections

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkType

/**
 * The default [MinimalPythonSdkUtil] implementation that does nothing.
 */
internal object DefaultMinimalPythonSdkUtil : MinimalPythonSdkUtil {

  override val allSdks: List<Sdk>
    get() = emptyList()

  override fun pythonSdkOf(project: Project): Sdk? = null

  override fun pythonSdkOf(module: Module): Sdk? = null

  override fun isRemote(sdk: Sdk): Boolean = false

  /**
   * Returns true for any SDK, so checks based on it never reject one.
   */
  override fun sdkSeemsValid(sdk: Sdk): Boolean = true

  override fun findSdkByPath(sdks: List<Sdk>, path: String?): Sdk? = null

  override fun findSdkByPath(path: String?): Sdk? = null

  override val pythonSdkType: SdkType? get() = null

  override fun findSdkByKey(sdkName: String): Sdk? = null

}
