// Stand-in for the host Python plug-in's SDK lookup: the SDK set on a module (see PySdkExt).
package com.jetbrains.python.sdk

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk

object PythonSdkUtil {
  @JvmStatic fun findPythonSdk(module: Module?): Sdk? = module?.pythonSdk

  /** An SDK is remote when its home path is a remote URL (scheme://...), not a path on this machine. */
  @JvmStatic fun isRemote(sdk: Sdk?): Boolean = sdk?.homePath?.contains("://") == true

  /** A virtualenv's interpreter has a pyvenv.cfg one or two folders up. */
  @JvmStatic fun isVirtualEnv(sdk: Sdk?): Boolean = homeAncestors(sdk).any { java.io.File(it, "pyvenv.cfg").isFile }

  /** A conda environment's interpreter has a conda-meta folder one or two folders up. */
  @JvmStatic fun isCondaVirtualEnv(sdk: Sdk?): Boolean = homeAncestors(sdk).any { java.io.File(it, "conda-meta").isDirectory }

  private fun homeAncestors(sdk: Sdk?): List<java.io.File> {
    val bin = sdk?.homePath?.let { java.io.File(it).absoluteFile.parentFile } ?: return emptyList()
    return listOfNotNull(bin, bin.parentFile)
  }
}
