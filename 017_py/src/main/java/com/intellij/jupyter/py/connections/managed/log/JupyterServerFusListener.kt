/*
 * Records a usage-statistics event for each finished start attempt of a managed server, whether it
 * succeeded or failed, together with the elapsed time and the server's SDK. serverStateChanged
 * sends started and start-error states to the two log helpers and ignores all other states. Both
 * helpers measure from the controller's startTime to now and report the server type as JUPYTERLAB.
 */
package com.intellij.jupyter.py.connections.managed.log

import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterIgnoreNotificationException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterlabProcessInitException
import com.intellij.jupyter.core.jupyter.connections.fus.JupyterStartResult
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStartError
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerController
import com.intellij.jupyter.py.connections.managed.server.JupyterLabManagedServerController
import com.intellij.jupyter.py.connections.managed.server.JupyterServerProcessListener
import com.intellij.jupyter.py.connections.managed.server.exceptions.JupyterPackageInstallException
import com.intellij.jupyter.py.connections.managed.server.exceptions.JupyterPySdkIsReadOnly
import com.intellij.jupyter.py.stat.JupyterPyFeaturesCollector
import java.util.concurrent.CancellationException

class JupyterServerFusListener : JupyterServerProcessListener {
  override fun serverStateChanged(jupyterServerController: JupyterServerController, newState: JupyterServerState) {
    when (newState) {
      is JupyterServerStarted -> logStart(jupyterServerController)
      is JupyterServerStartError -> logStartError(jupyterServerController, newState.errorException)
      else -> Unit
    }
  }

  private fun logStart(jupyterServerController: JupyterServerController) {
    // Elapsed milliseconds since the start began. For example, a startTime of 1000 and a current
    // time of 3500 give 2500.
    val timeInMills = System.currentTimeMillis() - jupyterServerController.startTime
    // The controller is cast to the JupyterLab controller type to reach the SDK that is attached
    // to the event.
    val sdk = (jupyterServerController as JupyterLabManagedServerController).sdk
    JupyterPyFeaturesCollector.logServerStart(sdk, timeInMills, JupyterStartResult.SUCCESS, JupyterPyFeaturesCollector.ManagedServerType.JUPYTERLAB)
  }

  private fun logStartError(jupyterServerController: JupyterServerController, errorException: Throwable) {
    val timeInMills = System.currentTimeMillis() - jupyterServerController.startTime
    val sdk = (jupyterServerController as JupyterLabManagedServerController).sdk
    // The exception's type picks the reported result. The branches are checked in order and the
    // first match wins, and any unrecognized error becomes UNKNOWN_ERROR. Cancellation and
    // ignore-notification exceptions return early, so no event is logged for them.
    val eventType = when (errorException) {
      is JupyterPySdkIsReadOnly -> JupyterStartResult.SDK_READ_ONLY
      is JupyterPackageInstallException -> JupyterStartResult.PACKAGE_INSTALL_FAILED
      is JupyterlabProcessInitException -> JupyterStartResult.PROCESS_UNEXPECTED_STOP_ON_START_ERROR
      is CancellationException, is JupyterIgnoreNotificationException -> return
      else -> JupyterStartResult.UNKNOWN_ERROR
    }
    JupyterPyFeaturesCollector.logServerStart(sdk, timeInMills, eventType, JupyterPyFeaturesCollector.ManagedServerType.JUPYTERLAB)
  }
}
