// Stand-in for the Python plug-in's helpers for installing the package of a missing module.
package com.jetbrains.python.packaging

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

object PyPackageInstallUtils {
  /** The package to offer for a module that can't be imported; the stand-in knows no other names than the module's own top-level name. */
  @Suppress("UNUSED_PARAMETER")
  fun offeredPackageForNotFoundModule(project: Project, sdk: Sdk, moduleName: String): String? =
    moduleName.substringBefore('.').takeIf { it.isNotBlank() }
}
