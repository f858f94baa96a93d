/*
 * Decides when a Python notebook should run on a local ipykernel instead of a Jupyter server, and
 * builds those sessions. Support depends on the file's connection config: a managed config
 * qualifies in IPYKERNEL mode, or in AUTO mode when the notebook's SDK lacks JupyterLab. Session
 * building delegates to the base factory and logs each result with its elapsed time, except
 * cancellations and ignore-notification errors. Dependency checking resolves the SDK and installs
 * ipykernel when required.
 */
package com.intellij.jupyter.py.connections.ipykernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterIgnoreNotificationException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterProcessStartException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterVerifySessionException
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.fus.JupyterStartResult
import com.intellij.jupyter.core.jupyter.connections.runtime.JupyterHttpParams
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterPythonExecutionMode
import com.intellij.jupyter.execution.kernel.JupyterNotebookKernelSessionFactory
import com.intellij.jupyter.py.connections.managed.JupyterPackageUtils
import com.intellij.jupyter.py.connections.managed.server.exceptions.JupyterPackageInstallException
import com.intellij.jupyter.py.connections.managed.server.exceptions.JupyterPySdkIsReadOnly
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.jupyter.py.helper.JupyterPyUtils
import com.intellij.jupyter.py.stat.JupyterPyFeaturesCollector
import com.intellij.openapi.project.Project
import java.net.URI
import java.util.concurrent.CancellationException

class IPyKernelSessionFactory : JupyterNotebookKernelSessionFactory() {

  /**
   * Shared constants, so every session from this factory reports the same parameters and server
   * type.
   */
  object Params {
    // Placeholder connection parameters: the local ipykernel needs no server URL or token
    internal val IPyKernelConnectionParameters = JupyterConnectionParameters(
      "",
      JupyterHttpParams(
        URI.create(""),
        JupyterTokenAuthParams(""),
        ""),
      serverType = "ipykernel")

    const val IPYKERNEL_NAME = "ipykernel"
  }

  /**
   * A fresh client is returned on each call, so no client state is shared between sessions.
   */
  override fun createKernelClient(): IPyKernelClient {
    return IPyKernelClient()
  }

  override fun createConnectionParameters(): JupyterConnectionParameters = Params.IPyKernelConnectionParameters

  /**
   * Example: a managed config in AUTO mode whose SDK already has JupyterLab yields false, leaving
   * the notebook to a JupyterLab server.
   */
  override suspend fun checkIsSupported(file: BackedNotebookVirtualFile, project: Project): Boolean {
    if (!file.isPyNotebook) return false
    val connectionSettings = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file.file, project)
    // Configured (external) servers and any other config type never use ipykernel.
    return when (connectionSettings) {
      is JupyterConfiguredServerConfig -> false
      is JupyterManagedServerConfig -> {
        when (connectionSettings.pythonExecutionMode) {
          JupyterPythonExecutionMode.IPYKERNEL -> true
          JupyterPythonExecutionMode.JUPYTERLAB -> false
          JupyterPythonExecutionMode.AUTO -> {
            if (!file.isPyNotebook) return false
            // Without a resolvable SDK, AUTO mode cannot check for JupyterLab, so ipykernel is not
            // offered.
            val sdk = JupyterPyUtils.getSdk(project, file) ?: return false
            !JupyterPackageUtils.checkIsJupyterLabInstalled(project, sdk)
          }
        }
      }
      else -> false
    }
  }

  override suspend fun buildSession(project: Project, file: BackedNotebookVirtualFile): JupyterNotebookSession {
    // The start time is taken before the base build, so the logged duration covers the whole
    // startup, including any failure path.
    val startSessTime = System.currentTimeMillis()
    return try {
      val session = super.buildSession(project, file)
      val sdk = JupyterPyUtils.getSdk(project, file)
      JupyterPyFeaturesCollector.logServerStart(sdk, System.currentTimeMillis() - startSessTime, JupyterStartResult.SUCCESS, JupyterPyFeaturesCollector.ManagedServerType.IPYKERNEL)
      session
    } catch (t: Throwable) {
      val sdk = JupyterPyUtils.getSdk(project, file)
      // Cancellation and ignore-notification errors are rethrown without being logged as server
      // start results.
      if (t is CancellationException) throw t
      if (t is JupyterIgnoreNotificationException) throw t
      // Known startup failures map to specific results, and anything else counts as an unexpected
      // stop during start.
      val eventType = when (t) {
        is JupyterVerifySessionException -> JupyterStartResult.VERIFY_FAILED
        is JupyterProcessStartException -> JupyterStartResult.PROCESS_START_FAILED
        is JupyterPackageInstallException -> JupyterStartResult.PACKAGE_INSTALL_FAILED
        is JupyterPySdkIsReadOnly -> JupyterStartResult.SDK_READ_ONLY
        else -> JupyterStartResult.PROCESS_UNEXPECTED_STOP_ON_START_ERROR
      }
      // The failure is recorded before rethrowing, so callers still see the original exception.
      JupyterPyFeaturesCollector.logServerStart(sdk, System.currentTimeMillis() - startSessTime, eventType, JupyterPyFeaturesCollector.ManagedServerType.IPYKERNEL)
      throw t
    }
  }

  override suspend fun checkAndInstallDependencies(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {
    val file = notebookVirtualFile.file
    // If no SDK is found, the ignore-notification exception is thrown, so no further start error
    // is reported for it.
    val sdk = JupyterPyUtils.detectSdkAndProcessErrors(project, file) ?: throw JupyterIgnoreNotificationException()
    try {
      JupyterPackageUtils.installIpyKernelIfRequired(project, sdk)
    } catch (t: JupyterPackageInstallException) {
      throw t
    }
  }
}
