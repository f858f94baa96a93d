/*
 * Decides whether a Python notebook should run on a locally started ipykernel, and builds that
 * session while recording how long the start took and how it ended. checkIsSupported filters by
 * notebook type, then by the connection settings, then by execution mode. buildSession rejects
 * unsupported interpreter targets before delegating to the base factory, and logs one start result
 * on success or on most failures. checkAndInstallDependencies asks JupyterPackageUtils to install
 * ipykernel for the detected SDK when required. Every session from this factory shares one
 * constant set of connection parameters.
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
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.project.Project
import com.jetbrains.python.statistics.InterpreterTarget
import com.jetbrains.python.statistics.getExecutionType
import java.net.URI
import java.util.concurrent.CancellationException

/**
 * The connection factory for the locally launched ipython kernel
 */
class IPyKernelSessionFactory : JupyterNotebookKernelSessionFactory() {
  /**
   * Interpreter execution types this factory accepts; both the AUTO check and buildSession reject
   * any SDK whose type is not in this set.
   */
  private val supportedTargets =
    setOf(InterpreterTarget.LOCAL, InterpreterTarget.TARGET_WSL, InterpreterTarget.REMOTE_WSL)

  override suspend fun checkIsSupported(file: BackedNotebookVirtualFile, project: Project): Boolean {
    if (!file.isPyNotebook()) {
      return false
    }
    val connectionSettings = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file, project)
    // Configured-server settings are excluded outright, and the next check also rejects any other
    // non-managed config, so only managed settings reach the mode switch.
    if (connectionSettings is JupyterConfiguredServerConfig) {
      return false
    }

    if (connectionSettings !is JupyterManagedServerConfig) {
      return false
    }
    return when (connectionSettings.pythonExecutionMode) {
      JupyterPythonExecutionMode.IPYKERNEL -> true
      JupyterPythonExecutionMode.JUPYTERLAB -> false
      // In AUTO mode ipykernel is chosen only when an SDK is found, its target is supported, and
      // JupyterLab is not installed; for example, a local SDK with JupyterLab installed returns
      // false.
      JupyterPythonExecutionMode.AUTO -> {
        if (!file.isPyNotebook()) return false
        val sdk = JupyterPyUtils.getSdk(project, file) ?: return false
        if (getExecutionType(sdk) !in supportedTargets) return false
        !JupyterPackageUtils.checkIsJupyterLabInstalled(project, sdk)
      }
    }
  }

  override suspend fun buildSession(project: Project, file: BackedNotebookVirtualFile): JupyterNotebookSession {
    // Wall-clock start used to compute the duration reported on both the success path and the
    // failure path.
    val startTime = System.currentTimeMillis()

    val sdk = JupyterPyUtils.getSdk(project, file)
    // A null SDK passes this guard; only a known unsupported target fails here, before any start
    // attempt or statistics are recorded.
    if (sdk != null && getExecutionType(sdk) !in supportedTargets) {
      throw IllegalStateException(JupyterPyBundle.message("ipykernel.interpreter.type.is.not.supported"))
    }

    try {
      val session = super.buildSession(project, file)
      JupyterPyFeaturesCollector.logServerStart(
        JupyterPyUtils.getSdk(project, file),
        System.currentTimeMillis() - startTime,
        JupyterStartResult.SUCCESS,
        JupyterPyFeaturesCollector.ManagedServerType.IPYKERNEL
      )
      return session
    } catch (t: Throwable) {
      // Cancellation and ignore-notification exceptions are rethrown unchanged, so no start result
      // is logged for them.
      if (t is CancellationException) {
        throw t
      }
      if (t is JupyterIgnoreNotificationException) {
        throw t
      }
      // Maps the failure to a statistics category; any throwable not listed, such as a plain
      // IllegalStateException, is reported as PROCESS_UNEXPECTED_STOP_ON_START_ERROR.
      val eventType = when (t) {
        is JupyterVerifySessionException -> JupyterStartResult.VERIFY_FAILED
        is JupyterProcessStartException -> JupyterStartResult.PROCESS_START_FAILED
        is JupyterPackageInstallException -> JupyterStartResult.PACKAGE_INSTALL_FAILED
        is JupyterPySdkIsReadOnly -> JupyterStartResult.SDK_READ_ONLY
        else -> JupyterStartResult.PROCESS_UNEXPECTED_STOP_ON_START_ERROR
      }
      JupyterPyFeaturesCollector.logServerStart(
        JupyterPyUtils.getSdk(project, file),
        System.currentTimeMillis() - startTime,
        eventType,
        JupyterPyFeaturesCollector.ManagedServerType.IPYKERNEL
      )
      // The original throwable is rethrown after logging, so callers still see the failure.
      throw t
    }
  }

  override suspend fun checkAndInstallDependencies(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {
    val vFile = notebookVirtualFile.file
    // SDK detection runs on the underlying file rather than on the backed notebook wrapper.
    val sdk = JupyterPyUtils.detectSdkAndProcessErrors(project, vFile)

    try {
      JupyterPackageUtils.installIpyKernelIfRequired(project, sdk)
    } catch (e: JupyterPackageInstallException) {
      throw e
    }
  }

  override fun createKernelClient(): IPyKernelClient = IPyKernelClient()

  /**
   * Returns the same shared parameters object on every call.
   */
  override fun createConnectionParameters() = Params.IPyKernelConnectionParameters

  object Params {
    const val IPYKERNEL_NAME: String = "ipykernel"
    /**
     * Kernel name is set to IPYKERNEL_NAME, while the arguments, URI, token and certificate path
     * are all left blank.
     */
    internal val IPyKernelConnectionParameters: JupyterConnectionParameters = JupyterConnectionParameters(
      args = "",
      connectionParams = JupyterHttpParams(
        uri = URI.create(""),
        authParams = JupyterTokenAuthParams(""),
        certificatePath = ""
      ),
      kernelName = IPYKERNEL_NAME
    )
  }
}
