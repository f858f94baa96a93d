/*
 * A suspend function object that makes sure the given SDK's package manager has loaded its
 * installed packages, reloading them only when the list is empty.
 */
package com.intellij.jupyter.py.ift.lesson.essensial

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.packaging.management.PythonPackageManager
import kotlinx.coroutines.CoroutineScope

internal class JupyterOnboardingTourLessonPrepareClosure(
  private val project: Project,
  private val sdk: Sdk,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val pythonPackageManager = PythonPackageManager.forSdk(project, sdk)
    // Only reload when the package list has not been loaded yet
    if (pythonPackageManager.installedPackages.isEmpty()) {
      // An SDK that truly has no packages also takes this branch, so it is reloaded on every
      // invocation.
      pythonPackageManager.reloadPackages()
    }
  }
}
