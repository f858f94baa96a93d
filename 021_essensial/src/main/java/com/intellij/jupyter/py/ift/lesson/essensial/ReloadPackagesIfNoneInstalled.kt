/*
 * Reloads the package list of the SDK's package manager only when it reports no installed
 * packages; a non-empty list is left as it is.
 */
package com.intellij.jupyter.py.ift.lesson.essensial

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.packaging.management.PythonPackageManager

internal suspend fun reloadPackagesIfNoneInstalled(project: Project, sdk: Sdk) {
  val packageManager = PythonPackageManager.forSdk(project, sdk)
  if (packageManager.installedPackages.isEmpty()) {
    packageManager.reloadPackages()
  }
}
