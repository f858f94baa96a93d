/*
 * Finds the module and Python SDK behind a notebook file, and reports whether the notebook's
 * configured Jupyter server is remote. getSuitableModule picks a module, and
 * detectAndWaitPythonSdk waits on it before taking its SDK or the project SDK. The
 * detectSdkAndProcessErrors overloads turn a missing module or SDK into a dialog or an interpreter
 * popup, then throw JupyterIgnoreNotificationException. getSdk returns null instead.
 */
package com.intellij.jupyter.py.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterIgnoreNotificationException
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.helper.modules
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.io.NioPathUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ide.DataManager
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.python.sdk.PySdkPopupFactory
import com.jetbrains.python.sdk.pythonSdk
import com.jetbrains.python.sdk.configuration.PythonSdkCreationWaiter

import java.awt.MouseInfo
import java.nio.file.Paths

import kotlin.io.path.name

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object JupyterPyUtils {
  fun isRemoteJupyterServerConnection(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): Boolean {
    val settings = JupyterConnectionSettingsManager
                     .getInstance()
                     .getConfigForVirtualFileOrDefault(notebookVirtualFile.file, project)
                   as? JupyterConfiguredServerConfig

    // False when the config is not a JupyterConfiguredServerConfig (the safe cast gives null) or
    // when isLocal is true, so only an explicitly non-local configured server counts as remote.
    return settings?.isLocal == false
  }

  suspend fun detectSdkAndProcessErrors(project: Project, file: VirtualFile): Sdk {
    val module = getSuitableModule(project, file)
    if (module == null) {
      val logger = Logger.getInstance(JupyterPyUtils.javaClass)
      logger.warn("No suitable module found for file: ${file.path}")
      JupyterNotification.showErrorMessageDialog(project, JupyterPyBundle.message("error.message.no.module.found"))
      // Throws after the dialog rather than returning, so this function never returns without an
      // Sdk.
      throw JupyterIgnoreNotificationException()
    }

    return detectSdkAndProcessErrors(project, module)
  }

  suspend fun getSdk(project: Project, file: BackedNotebookVirtualFile): Sdk? {
    val module = getSuitableModule(project, file.file) ?: return null
    return detectAndWaitPythonSdk(project, module)
  }

  suspend fun detectSdkAndProcessErrors(project: Project, module: Module): Sdk {
    val sdk = detectAndWaitPythonSdk(project, module)
    if (sdk != null) return sdk

    Logger.getInstance(JupyterPyUtils.javaClass).warn("No suitable Python SDK found for module: ${module.name}")
    // The popup is shown from the onSuccess callback, which can run after the throw below, so
    // callers get the exception before or while the popup appears.
    withContext(Dispatchers.EDT) {
      DataManager.getInstance().dataContextFromFocusAsync.onSuccess { dataContext: DataContext? ->
        val factory = PySdkPopupFactory(module)
        val popup = factory.createPopup(dataContext!!)
        // Anchored at the mouse pointer's current screen location.
        popup.show(RelativePoint(MouseInfo.getPointerInfo().location))
      }
    }
    throw JupyterIgnoreNotificationException()
  }

  suspend fun detectAndWaitPythonSdk(project: Project, module: Module?): Sdk? {
    if (module != null) {
      // Waits before reading pythonSdk, so an SDK still being created for the module is seen
      // below.
      PythonSdkCreationWaiter.waitCreatingSdk(module)
    }

    val moduleSdk = module?.pythonSdk
    val projectSdk = project.pythonSdk
    // The module SDK wins. With a null module, only the project SDK is considered.
    val sdk = moduleSdk ?: projectSdk

    return sdk
  }

  fun getSuitableModule(project: Project, file: VirtualFile?): Module? {
    val module = file?.let {
      ModuleUtilCore.findModuleForFile(it, project)
    }
    // The file's own module is kept only if it has a Python SDK. Otherwise all modules are
    // searched.
    if (module?.pythonSdk != null) return module

    val modules = project.modules

    // Order of preference: a module with an SDK whose directory equals project.basePath, then any
    // module with an SDK, then the first module even without one. Example: modules A (no SDK) and
    // B (SDK, in a subfolder) gives B. Null only when the project has no modules.
    return modules.find { it.pythonSdk != null && getModulePath(it) == project.basePath }
           ?: modules.find { it.pythonSdk != null }
           ?: modules.firstOrNull()
  }

  private fun getModulePath(module: Module): String? {
    var modulePath = Paths.get(module.moduleFilePath).parent
    // A module file kept inside .idea belongs to the directory that contains .idea
    if (modulePath?.name == Project.DIRECTORY_STORE_FOLDER) {
      modulePath = modulePath.parent
    }
    // The canonical path is compared as a string with project.basePath, so both sides must use the
    // same form.
    return modulePath?.let { NioPathUtil.toCanonicalPath(it) }
  }
}
