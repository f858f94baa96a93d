/*
 * Works out how the Jupyter server for a notebook file should be started and whether it is remote.
 * For a managed-server config, it waits for the module's Python SDK to be created and falls back
 * to the project SDK. With no SDK at all, it shows an interpreter picker and throws. Otherwise it
 * prepares packages for that SDK and returns the resulting start option, showing and logging any
 * failure before throwing. Both functions look up the file's config the same way, falling back to
 * the default config.
 */
package com.intellij.jupyter.py.connections.execution

import com.intellij.ide.DataManager
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterNoSdkInstalledException
import com.intellij.jupyter.core.jupyter.connections.fus.JupyterConnectionsCollector
import com.intellij.jupyter.core.jupyter.connections.fus.JupyterManagedStartResult
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterPythonStartOption
import com.intellij.jupyter.py.connections.managed.JupyterPackageUtils
import com.intellij.jupyter.py.connections.managed.server.exceptions.JupyterManagedPackageInstallException
import com.intellij.jupyter.py.connections.managed.server.exceptions.JupyterPySdkIsReadOnly
import com.intellij.jupyter.py.helper.JupyterPyProjectModulesUtils
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.platform.util.progress.reportRawProgress
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.python.Result
import com.jetbrains.python.sdk.PySdkPopupFactory
import com.jetbrains.python.sdk.configuration.PythonSdkCreationWaiter
import com.jetbrains.python.sdk.pythonSdk
import com.jetbrains.python.util.ShowingMessageErrorSync
import java.awt.MouseInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object JupyterPyExecutionUtils {
  suspend fun detectJupyterPyManagementStartOption(
    project: Project,
    notebookVirtualFile: BackedNotebookVirtualFile
  ): JupyterPythonStartOption? {
    val notebookFile = notebookVirtualFile.file
    val configForFile = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(notebookVirtualFile.file, project)
    // Any other kind of config needs no Python start option, so null is returned before any module
    // or SDK work is done.
    if (configForFile !is JupyterManagedServerConfig) {
      return null
    }

    // checkNotNull throws IllegalStateException with this message when no module fits the notebook
    // file.
    val suitableModule = checkNotNull(JupyterPyProjectModulesUtils.getSuitableModule(project, notebookFile)) { "Cannot find module for the server" }
    reportRawProgress { reporter ->
      reporter.text(JupyterPyBundle.message("progress.text.creating.python.sdk"))
      // Waits for any SDK creation still pending on the module before its SDK is read below.
      PythonSdkCreationWaiter.waitCreatingSdk(suitableModule)
    }
    // The module's SDK takes precedence; the project SDK is used only when the module has none.
    val effectiveSdk = suitableModule.pythonSdk
                       ?: project.pythonSdk

    if (effectiveSdk == null) {
      // Let the user pick an interpreter for the module
      withContext(Dispatchers.EDT) {
        // The popup is shown only after the focus data context resolves asynchronously, so the
        // exception below is thrown without waiting for the user's choice.
        DataManager.getInstance().dataContextFromFocusAsync.onSuccess { context ->
          val popup = PySdkPopupFactory(suitableModule).createPopup(context)
          popup.show(RelativePoint(MouseInfo.getPointerInfo().location))
        }
      }
      throw JupyterNoSdkInstalledException()
    }

    val startOptionResult = try {
      JupyterPackageUtils.preparePackageToRun(project, effectiveSdk, configForFile)
    }
    catch (ex: JupyterPySdkIsReadOnly) {
      ShowingMessageErrorSync.emit(Result.localizedError(ex.localizedMessage).error)
      JupyterConnectionsCollector.logManagedServerStart(JupyterManagedStartResult.SDK_READ_ONLY)
      throw ex
    }

    return when (startOptionResult) {
      is Result.Success -> startOptionResult.result
      is Result.Failure -> {
        // A failed package preparation is logged and shown, then rethrown wrapped so callers get
        // an exception rather than a Result.
        JupyterConnectionsCollector.logManagedServerStart(JupyterManagedStartResult.PACKAGE_INSTALL_FAILED)
        ShowingMessageErrorSync.emit(startOptionResult.error)
        throw JupyterManagedPackageInstallException(startOptionResult.error)
      }
    }
  }

  fun isRemoteJupyterServerConnection(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): Boolean {
    val configForFile = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(notebookVirtualFile.file, project)
    // Only configured servers with isLocal false count as remote; managed and local configured
    // servers return false.
    return configForFile is JupyterConfiguredServerConfig && !configForFile.isLocal
  }
}
