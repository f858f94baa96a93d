/*
 * Installs the jupyterlab or ipykernel package into a Python SDK only when the SDK's
 * PythonPackageManager reports it missing, under a progress text. Both public install entry points
 * go through installPackage, which returns early if the package is present. It shows an error
 * dialog and throws for a read-only SDK. Otherwise it notifies the start, installs, and logs
 * success or failure with the elapsed milliseconds to JupyterPyFeaturesCollector. On success it
 * posts a finished notification; on failure it throws JupyterPackageInstallException carrying the
 * install error. The object holds no state beyond the two package-name constants.
 */
package com.intellij.jupyter.py.connections.managed

import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterIgnoreNotificationException
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.py.connections.managed.server.exceptions.JupyterPackageInstallException
import com.intellij.jupyter.py.stat.JupyterPyFeaturesCollector
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.platform.util.progress.withProgressText
import com.jetbrains.python.packaging.management.PythonPackageManager
import com.jetbrains.python.packaging.management.hasInstalledPackage
import com.jetbrains.python.packaging.management.installPackages
import com.jetbrains.python.sdk.getReadOnlyErrorMessage
import com.jetbrains.python.sdk.isReadOnly
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object JupyterPackageUtils {
  const val JUPYTER_LAB_PACKAGE = "jupyterlab"
  private const val IPYKERNEL_PACKAGE = "ipykernel"

  /**
   * Only queries the package manager and never installs, so callers can decide before invoking
   * installJupyterLabIfRequired.
   */
  suspend fun checkIsJupyterLabInstalled(project: Project, sdk: Sdk): Boolean {
    val packageManager = PythonPackageManager.forSdk(project, sdk)
    return packageManager.hasInstalledPackage(JUPYTER_LAB_PACKAGE)
  }

  suspend fun installJupyterLabIfRequired(project: Project, sdk: Sdk) {
    withProgressText(JupyterPyBundle.message("progress.installing.jupyterlab")) {
      installPackage(project, sdk, JUPYTER_LAB_PACKAGE)
    }
  }

  suspend fun installIpyKernelIfRequired(project: Project, sdk: Sdk) {
    withProgressText(JupyterPyBundle.message("progress.installing.ipykernel")) {
      installPackage(project, sdk, IPYKERNEL_PACKAGE)
    }
  }

  private suspend fun installPackage(
    project: Project,
    sdk: Sdk,
    packageName: String,
  ) {
    val packageManager = PythonPackageManager.forSdk(project, sdk)
    // An installed package returns before any notification, statistics or read-only check, so a
    // read-only SDK that already has the package passes silently.
    if (packageManager.hasInstalledPackage(packageName)) {
      return
    }
    if (!packageManager.sdk.isReadOnly) {
      // Only the two constants reach this point through the public methods; any other name fails
      // with IllegalStateException before anything is installed.
      val startOption = when (packageName) {
        JUPYTER_LAB_PACKAGE -> JupyterPyFeaturesCollector.ManagedServerType.JUPYTERLAB
        IPYKERNEL_PACKAGE -> JupyterPyFeaturesCollector.ManagedServerType.IPYKERNEL
        else -> error("Unknown package name: $packageName")
      }
      // The start notification is posted before the timestamp is taken, so the logged duration
      // covers the install call alone.
      notifyThatNotebooksIsDownloading(packageManager.project, packageName)
      val startInstall = System.currentTimeMillis()
      packageManager.installPackages(packageName)
        .mapSuccess {
          // For example, 12,500 ms is logged as-is, while the finished message shows 12 because
          // inWholeSeconds truncates.
          val durationMs = System.currentTimeMillis() - startInstall
          JupyterPyFeaturesCollector.logPackageInstallResult(isSuccess = true, packageManager.sdk, durationMs, startOption)
          notifyThatJupyterPackageDownloadIsFinished(packageManager.project, packageName, durationMs.toDuration(DurationUnit.MILLISECONDS))
        }
        .onFailure {
          // Failures are logged with their elapsed time too, before getOr rethrows the error as
          // JupyterPackageInstallException.
          JupyterPyFeaturesCollector.logPackageInstallResult(
            isSuccess = false, packageManager.sdk, System.currentTimeMillis() - startInstall, startOption)
        }
        .getOr { throw JupyterPackageInstallException(it.error) }
    }
    else {
      // A read-only SDK is never modified: the user sees the SDK's own error message in a dialog,
      // and the exception stops the caller's flow.
      thisLogger().warn("Python SDK is read-only, sdk: ${sdk.name}")
      JupyterNotification.showErrorMessageDialog(project, sdk.getReadOnlyErrorMessage())
      throw JupyterIgnoreNotificationException()
    }
  }

  private fun notifyThatNotebooksIsDownloading(
    project: Project,
    packageName: String,
  ) {
    val message = JupyterPyBundle.message("jupyter.server.download.package.started", packageName)
    // The same start message and display id go to both the Jupyter group and the event-log group.
    listOf(JupyterNotification.JUPYTER_NOTIFICATION_GROUP, JupyterNotification.EVENT_LOG_NOTIFICATION_GROUP).forEach { group ->
      group
        .createNotification(message, NotificationType.INFORMATION)
        .setDisplayId("download.notebook.package.started")
        .notify(project)
    }
  }

  private fun notifyThatJupyterPackageDownloadIsFinished(
    project: Project,
    packageName: String,
    duration: Duration,
  ) {
    // Unlike the start message, the finished message goes only to the Jupyter group.
    val message = JupyterPyBundle.message("jupyter.server.download.package.finished", packageName, duration.inWholeSeconds)
    JupyterNotification.JUPYTER_NOTIFICATION_GROUP
      .createNotification(message, NotificationType.INFORMATION)
      .setDisplayId("download.notebook.package.finished")
      .notify(project)
  }
}
