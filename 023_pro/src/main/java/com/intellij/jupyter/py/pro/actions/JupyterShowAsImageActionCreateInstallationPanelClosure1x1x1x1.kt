/*
 * Suspendable callback that installs one Python package for the project and then hides the row
 * that offered the install. It resolves an SDK, hands the package to the package manager UI for
 * background installation, and hides the row only after that call returns.
 */
package com.intellij.jupyter.py.pro.actions

import com.intellij.jupyter.core.core.impl.project.modules
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Row
import com.jetbrains.python.packaging.management.ui.PythonPackageManagerUI
import com.jetbrains.python.packaging.management.ui.installPackagesBackground
import com.jetbrains.python.sdk.pythonSdk
import kotlinx.coroutines.CoroutineScope

internal class JupyterShowAsImageActionCreateInstallationPanelClosure1x1x1x1(
  private val project: Project,
  private val packageName: String,
  private val row: Row,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The project SDK wins, then the first module's SDK. With neither, error throws
    // IllegalStateException before anything is installed, so the row stays visible.
    val sdk = project.pythonSdk
              ?: project.modules.firstOrNull()?.pythonSdk
              ?: error("Sdk is not found")
    val packageManager = PythonPackageManagerUI.forSdk(project, sdk)
    packageManager.installPackagesBackground(listOf(packageName))
    row.visible(false)
  }
}
