/*
 * Runs Jupyter's nbconvert as a Python module against a notebook file and returns what it writes
 * to stdout. It also offers helpers that install the nbconvert and playwright packages into a
 * given SDK when they are absent. The SDK comes from the file's module, falling back to the
 * project's SDK. The process runs on the IO dispatcher with a timeout defaulting to five seconds,
 * and a nonzero exit code becomes a JupyterNbConvertOperationException carrying the whole process
 * output.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.packaging.management.hasInstalledPackage
import com.jetbrains.python.packaging.management.ui.PythonPackageManagerUI
import com.jetbrains.python.packaging.management.ui.installPackageBackground
import com.jetbrains.python.sdk.PythonExecuteUtils
import com.jetbrains.python.sdk.PythonSdkType
import com.jetbrains.python.sdk.pythonSdk
import com.jetbrains.python.sdk.legacy.PythonSdkUtil

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NbConverterUtils {
  private const val NBCONVERT_PACKAGE_NAME = "nbconvert"
  private const val PLAYWRIGHT_PACKAGE_NAME = "playwright"
  val DEFAULT_TIMEOUT = 5.seconds

  /**
   * Checks the installed packages first, so a package that is already present triggers no install.
   * Otherwise it requests a background install through the SDK's package manager UI.
   */
  suspend fun ensurePlaywrightInstalled(project: Project, sdk: Sdk) {
    val packageManager = PythonPackageManagerUI.forSdk(project, sdk)
    if (packageManager.manager.hasInstalledPackage(PLAYWRIGHT_PACKAGE_NAME)) {
      return
    }
    packageManager.installPackageBackground(PLAYWRIGHT_PACKAGE_NAME)
  }

  suspend fun ensureNbConvertInstalled(project: Project, sdk: Sdk) {
    val packageManager = PythonPackageManagerUI.forSdk(project, sdk)
    if (packageManager.manager.hasInstalledPackage(NBCONVERT_PACKAGE_NAME)) {
      return
    }
    packageManager.installPackageBackground(NBCONVERT_PACKAGE_NAME)
  }

  /**
   * The defaulted timeout comes before the vararg. Callers passing extra nbconvert arguments must
   * therefore supply a timeout positionally or pass the arguments by name.
   */
  suspend fun execNbConvertExportCode(
    project: Project,
    file: VirtualFile,
    format: String,
    timeout: Duration = DEFAULT_TIMEOUT,
    vararg nbconvertArgs: String
  ): String {
    // Throws IllegalStateException before switching threads when neither the module nor the
    // project has a Python SDK.
    val sdk = findSdk(file, project) ?: error("Cannot find sdk for ${file.path}")
    return withContext(Dispatchers.IO) {
      if (sdk.sdkType !is PythonSdkType) error("SDK ${sdk.sdkType} is not python")
      val path = file.path
      // Example: format "html" with extra argument "--stdout" gives --to html <path> --stdout, so
      // the notebook path always precedes the extra flags.
      val runArgs = listOf("--to", format, path) + nbconvertArgs
      val output = PythonExecuteUtils.executePyModuleScript(project, sdk, "nbconvert", runArgs, timeout)
      // Only the exit code decides failure: output on stderr with exit code 0 still counts as
      // success.
      if (output.exitCode != 0) throw JupyterNbConvertOperationException(output)
      return@withContext output.stdout
    }
  }

  private fun findSdk(virtualFile: VirtualFile, project: Project): Sdk? {
    val module = ModuleUtil.findModuleForFile(virtualFile, project)
    // When no SDK is found for the file's module, the project-level Python SDK is used instead.
    return PythonSdkUtil.findPythonSdk(module) ?: project.pythonSdk
  }
}
