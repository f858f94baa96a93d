/*
 * Runs the Python nbconvert module on a notebook file and returns its stdout, and makes sure the
 * nbconvert or playwright package is present in a given SDK. Each ensure method asks the SDK's
 * package manager first and starts a background install only when the package is missing. Export
 * finds the SDK from the file's module, falls back to the project SDK, and then runs the module on
 * the IO dispatcher.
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
import com.jetbrains.python.sdk.PythonSdkUtil
import com.jetbrains.python.sdk.pythonSdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

internal object NbConverterUtils {

  /**
   * Used as the export's process time limit when the caller passes none.
   */
  val DEFAULT_TIMEOUT = 5.seconds
  private const val PLAYWRIGHT_PACKAGE_NAME = "playwright"
  private const val NBCONVERT_PACKAGE_NAME = "nbconvert"

  /**
   * Does nothing when nbconvert is already reported as installed; otherwise installs it through
   * the package manager UI.
   */
  suspend fun ensureNbConvertInstalled(project: Project, sdk: Sdk) {
    val managerUI = PythonPackageManagerUI.forSdk(project, sdk)

    val isNbConvertInstalled = managerUI.manager.hasInstalledPackage(NBCONVERT_PACKAGE_NAME)
    if (isNbConvertInstalled) return

    managerUI.installPackageBackground(NBCONVERT_PACKAGE_NAME)
  }

  /**
   * Same check-then-install flow as for nbconvert, applied to playwright.
   */
  suspend fun ensurePlaywrightInstalled(project: Project, sdk: Sdk) {
    val managerUI = PythonPackageManagerUI.forSdk(project, sdk)

    val isPlaywrightInstalled = managerUI.manager.hasInstalledPackage(PLAYWRIGHT_PACKAGE_NAME)
    if (isPlaywrightInstalled) return

    managerUI.installPackageBackground(PLAYWRIGHT_PACKAGE_NAME)
  }

  suspend fun execNbConvertExportCode(
    project: Project,
    file: VirtualFile,
    format: String,
    timeout: Duration = DEFAULT_TIMEOUT,
    nbconvertArgs: Array<String> = arrayOf()
  ): String {
    // Fails with IllegalStateException when neither the module nor the project has a Python SDK.
    val sdk = findSdk(file, project) ?: error("Cannot find sdk for ${file.path}")

    return withContext(Dispatchers.IO) {
      check(sdk.sdkType is PythonSdkType) { "SDK ${sdk.sdkType} is not python" }

      // Extra arguments go after the path, e.g. format "html", path "/a/n.ipynb", args
      // ["--no-input"] gives ["--to", "html", "/a/n.ipynb", "--no-input"].
      val runArgs = listOf("--to", format, file.path, *nbconvertArgs)
      val output = PythonExecuteUtils.executePyModuleScript(project, sdk, "nbconvert", runArgs, timeout)
      // Only a zero exit code returns stdout; any other code throws with the whole process output
      // attached.
      if (output.exitCode != 0) throw JupyterNbConvertOperationException(output)

      output.stdout
    }
  }

  /**
   * The module's Python SDK wins; the project SDK is used only when the module has none; null when
   * neither exists.
   */
  private fun findSdk(virtualFile: VirtualFile, project: Project): Sdk? {
    val module = ModuleUtil.findModuleForFile(virtualFile, project)
    return PythonSdkUtil.findPythonSdk(module) ?: project.pythonSdk
  }

}
