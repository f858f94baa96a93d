/*
 * Defines the contract core Jupyter code uses to find and check Python SDKs by project, module,
 * home path or key. Implementations come from an extension point, and callers reach them through
 * getInstance, which picks the first registered provider or falls back to a built-in default.
 */
package com.intellij.jupyter.core.jupyter.connections

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkType

interface MinimalPythonSdkUtil {
  val allSdks: List<Sdk>
  fun pythonSdkOf(project: Project): Sdk?
  fun pythonSdkOf(module: Module): Sdk?
  fun isRemote(sdk: Sdk): Boolean
  fun sdkSeemsValid(sdk: Sdk): Boolean
  /**
   * Takes the candidate list from the caller, so a pre-filtered set can be searched; the path may
   * be null.
   */
  fun findSdkByPath(sdks: List<Sdk>, path: String?): Sdk?
  fun findSdkByPath(path: String?): Sdk?
  val pythonSdkType: SdkType?
  fun findSdkByKey(sdkName: String): Sdk?

  companion object {
    private val EP = ExtensionPointName.create<MinimalPythonSdkUtil>("com.intellij.jupyter.core.jupyter.pythonSdksProvider")

    // Exposes the extension point so callers can reach every registered provider, not just the one
    // getInstance picks.
    fun getEP(): ExtensionPointName<MinimalPythonSdkUtil> {
      return EP
    }

    // The first registered provider wins; otherwise the built-in fallback is used
    fun getInstance(): MinimalPythonSdkUtil {
      return EP.extensionList.firstOrNull() ?: DefaultMinimalPythonSdkUtil
    }
  }
}
