// Stand-in for the host Python plug-in's package installation with progress: installs with pip and
// reloads the package list.
package com.jetbrains.python.packaging.management.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.packaging.management.PythonPackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This stub shows no progress: pip writes to this process's own console, unlike the plug-in, which
 * installs under a background progress indicator.
 */
class PythonPackageManagerUI private constructor(val manager: PythonPackageManager) {
  companion object {
    fun forSdk(project: Project, sdk: Sdk): PythonPackageManagerUI = PythonPackageManagerUI(PythonPackageManager.forSdk(project, sdk))
  }
}

suspend fun PythonPackageManagerUI.installPackagesBackground(packages: List<String>): List<PythonPackageManager.PythonPackage> {
  withContext(Dispatchers.IO) {
    val process = ProcessBuilder(listOf(manager.sdk.homePath, "-m", "pip", "install") + packages).inheritIO().start()
    check(process.waitFor() == 0) { "pip install $packages failed" }
  }
  return manager.reloadPackages()
}

suspend fun PythonPackageManagerUI.installPackageBackground(packageName: String): PythonPackageManager.PythonPackage? =
  installPackagesBackground(listOf(packageName)).firstOrNull { it.name.equals(packageName, ignoreCase = true) }

/** Upgrades the package with pip; the installed package afterwards, or null when pip fails. */
suspend fun PythonPackageManagerUI.updatePackageBackground(packageName: String): PythonPackageManager.PythonPackage? {
  val ok = withContext(Dispatchers.IO) {
    ProcessBuilder(listOf(manager.sdk.homePath, "-m", "pip", "install", "--upgrade", packageName)).inheritIO().start().waitFor() == 0
  }
  return if (ok) manager.reloadPackages().firstOrNull { it.name.equals(packageName, ignoreCase = true) } else null
}
