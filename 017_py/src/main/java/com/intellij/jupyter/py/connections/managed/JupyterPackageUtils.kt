/*
 * Makes sure the jupyterlab or ipykernel package is present in a Python SDK, installing it when
 * missing. The two public install entry points only attach a progress label and delegate to
 * installPackage. installPackage asks the SDK's package manager whether the package exists,
 * rejects read-only SDKs, then notifies the user, installs, records timing and outcome in usage
 * statistics, and turns a failed install into an exception.
 */
package com.intellij.jupyter.py.connections.managed

import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.py.connections.managed.server.exceptions.JupyterPackageInstallException
import com.intellij.jupyter.py.connections.managed.server.exceptions.JupyterPySdkIsReadOnly
import com.intellij.jupyter.py.stat.JupyterPyFeaturesCollector
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.platform.util.progress.withProgressText
import com.jetbrains.python.packaging.management.PythonPackageManager
import com.jetbrains.python.packaging.management.hasInstalledPackage
import com.jetbrains.python.packaging.management.installPackages
import com.jetbrains.python.sdk.isReadOnly
import com.jetbrains.python.sdk.readOnlyErrorMessage
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

object JupyterPackageUtils {
  const val JUPYTER_LAB_PACKAGE = "jupyterlab"
  private const val IPYKERNEL_PACKAGE = "ipykernel"

  suspend fun checkIsJupyterLabInstalled(project: Project, sdk: Sdk): Boolean {
    val manager = PythonPackageManager.forSdk(project, sdk)
    return manager.hasInstalledPackage(JUPYTER_LAB_PACKAGE)
  }

  /**
   * Calling this again is cheap, because installPackage returns early when the package is already
   * installed.
   */
  suspend fun installJupyterLabIfRequired(project: Project, sdk: Sdk) {
    withProgressText(
      text = JupyterPyBundle.message("progress.installing.jupyterlab"),
      action = { installPackage(project, sdk, JUPYTER_LAB_PACKAGE) }
    )
  }

  suspend fun installIpyKernelIfRequired(project: Project, sdk: Sdk) {
    withProgressText(
      text = JupyterPyBundle.message("progress.installing.ipykernel"),
      action = { installPackage(project, sdk, IPYKERNEL_PACKAGE) }
    )
  }

  // Installs the package unless it is already present, reporting the result to statistics and notifications.
  internal suspend fun installPackage(project: Project, sdk: Sdk, packageName: String) {
    val manager = PythonPackageManager.forSdk(project, sdk)
    if (manager.hasInstalledPackage(packageName)) {
      return
    }
    // This check runs only after the presence check, so a read-only SDK that already has the
    // package passes without error.
    if (manager.sdk.isReadOnly()) {
      val logger = logger<JupyterPackageUtils>()
      logger.warn("Python SDK is read-only, sdk: ${sdk.name}")
      throw JupyterPySdkIsReadOnly(
        project = project,
        readOnlyErrorMessage = sdk.readOnlyErrorMessage
      )
    }

    // Only the two known package names are accepted; any other name fails here with
    // IllegalStateException, before any notification or install, so a new package needs its own
    // ManagedServerType branch.
    val startOption = when (packageName) {
      JUPYTER_LAB_PACKAGE -> JupyterPyFeaturesCollector.ManagedServerType.JUPYTERLAB
      IPYKERNEL_PACKAGE -> JupyterPyFeaturesCollector.ManagedServerType.IPYKERNEL
      else -> error("Unknown package name: $packageName")
    }

    notifyThatNotebooksIsDownloading(manager.project, packageName)

    // Wall-clock start used for both outcomes; for example, an install taking 4500 ms is logged as
    // 4500, and the finished notification shows 4 seconds via inWholeSeconds.
    val startInstall = System.currentTimeMillis()
    manager.installPackages(packageName).mapSuccess {
      val duration = System.currentTimeMillis() - startInstall
      JupyterPyFeaturesCollector.logPackageInstallResult(true, manager.sdk, duration, startOption)

      notifyThatJupyterPackageDownloadIsFinished(manager.project, packageName, duration.milliseconds)
    }.onFailure {
      // The failure is logged to statistics first; getOr then rethrows the failed result's error
      // wrapped in JupyterPackageInstallException.
      JupyterPyFeaturesCollector.logPackageInstallResult(false, manager.sdk, System.currentTimeMillis() - startInstall, startOption)
    }.getOr {
      throw JupyterPackageInstallException(project = project, error = it.error)
    }
  }

  private fun notifyThatNotebooksIsDownloading(project: Project, packageName: String) {
    val messageTemplate = JupyterPyBundle.message("jupyter.server.download.package.started", packageName)
    // The start notice goes to both the Jupyter group and the event-log group, while the finished
    // notice goes only to the Jupyter group.
    listOf(JupyterNotification.JUPYTER_NOTIFICATION_GROUP, JupyterNotification.EVENT_LOG_NOTIFICATION_GROUP).forEach {
      it.createNotification(messageTemplate, NotificationType.INFORMATION)
        .setDisplayId("download.notebook.package.started")
        .notify(project)
    }
  }

  private fun notifyThatJupyterPackageDownloadIsFinished(project: Project, packageName: String, duration: Duration) {
    val messageTemplate = JupyterPyBundle.message("jupyter.server.download.package.finished", packageName, duration.inWholeSeconds)
    JupyterNotification.JUPYTER_NOTIFICATION_GROUP.createNotification(messageTemplate, NotificationType.INFORMATION)
      .setDisplayId("download.notebook.package.finished")
      .notify(project)
  }
}
