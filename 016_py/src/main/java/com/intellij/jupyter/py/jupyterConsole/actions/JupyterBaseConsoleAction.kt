/*
 * Shared base for Jupyter console actions, built around the application-level
 * JupyterConsoleService. canCreateConsole and getCurrentServerConfig read the notebook and server
 * config from the action event. executeWithServerCheck confirms that a configured server connects
 * before running code on the EDT. openConsole and getOrCreateConsoleView reuse the console view
 * registered for a notebook or create one.
 */
package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleService
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleView
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class JupyterBaseConsoleAction : AnAction(), DumbAware {

  /**
   * Resolved once per action instance; a missing service fails construction, with the class name,
   * its classloader and the current client id in the message.
   */
  protected val jupyterConsoleService: JupyterConsoleService =
    ApplicationManager.getApplication().getService(JupyterConsoleService::class.java) ?: throw RuntimeException("Cannot find service ${JupyterConsoleService::class.java.name} (classloader=${JupyterConsoleService::class.java.classLoader}, client=${ClientId.currentOrNull})")

  /**
   * Update runs on a background thread, so the checks in canCreateConsole run off the EDT.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  protected fun canCreateConsole(e: AnActionEvent): Boolean {
    // The registry flag gates the whole feature; when it is off, no other check runs.
    if (!Registry.`is`("jupyter.console.attached.to.kernel.action")) return false

    val project = e.project ?: return false

    val notebookFile = e.dataContext.getNotebookFile() ?: return false
    val serverConfig = getCurrentServerConfig(e) ?: return false

    val executionSession = JupyterExecutionManager.getInstance(project, notebookFile).session

    // Managed servers need a session whose kernel spec language is exactly "python"; with no
    // session the comparison is null against "python", so false. Configured servers always pass.
    // The when has no else, so it compiles only while these are the only config kinds.
    return when (serverConfig) {
      is JupyterManagedServerConfig -> executionSession?.kernelSpec?.language == "python"
      is JupyterConfiguredServerConfig -> true
    }
  }

  protected fun getCurrentServerConfig(e: AnActionEvent): JupyterServerConfig? {
    val project = e.project ?: return null
    val notebookFile = e.dataContext.getNotebookFile() ?: return null
    return JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(notebookFile.file, project)
  }

  protected fun executeWithServerCheck(
    rawConfig: JupyterConfiguredServerConfig,
    project: Project,
    executable: () -> Unit,
  ) {
    // The check suspends, so it runs in a background coroutine; only executable switches to the
    // EDT, and only after the check passes.
    launchBackground {
      // A failure from the check or from executable is caught here and shown as an error
      // notification rather than thrown to the caller.
      val throwable = runCatching {
        checkIsAvailable(rawConfig = rawConfig)
        withContext(Dispatchers.EDT) { executable() }
      }.exceptionOrNull()

      throwable?.let { JupyterNotification.displayAndLogError(project, it) }
    }
  }

  /**
   * Creates the console view if none exists for this notebook; otherwise shows the existing view
   * and focuses it.
   */
  protected fun openConsole(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {
    val consoleView = jupyterConsoleService.getConsoleViewForNotebook(notebookVirtualFile)
    if (consoleView == null) {
      jupyterConsoleService.showConsoleViewContent(project, notebookVirtualFile)
    }
    else {
      jupyterConsoleService.showAndFocusConsoleView(project, consoleView)
    }
  }

  protected fun getOrCreateConsoleView(project: Project, notebookFile: BackedNotebookVirtualFile): JupyterConsoleView {
    val consoleView = jupyterConsoleService.getConsoleViewForNotebook(notebookFile)
    return if (consoleView == null) {
      jupyterConsoleService.showConsoleViewContent(project, notebookFile)
      // The !! throws unless showConsoleViewContent has already registered a view for notebookFile
      // by the time it returns.
      jupyterConsoleService.getConsoleViewForNotebook(notebookFile)!!
    }
    else {
      jupyterConsoleService.showToolwindowIfInactive(project)
      jupyterConsoleService.requestFocus(consoleView)
      consoleView
    }
  }

  /**
   * Returns normally only when a cached server exists for these connection parameters and its
   * client connects with Success; every other outcome throws, and executeWithServerCheck reports
   * it.
   */
  private suspend fun checkIsAvailable(rawConfig: JupyterConfiguredServerConfig) {
    val connectionParameters = rawConfig.toConnectionParameters()
    val cachedServer = JupyterServers.getInstance().getCachedServer(connectionParameters)

    // A missing cached server or client gives the same "not started" error as a NotStarted status.
    val connectionStatus = cachedServer?.client?.connect() ?: throw Exception("Jupyter is not started")

    when (connectionStatus) {
      is JupyterConnectionStatus.Failed -> throw connectionStatus.exception
      JupyterConnectionStatus.NotStarted -> throw Exception("Jupyter is not started")
      is JupyterConnectionStatus.Success -> Unit
      JupyterConnectionStatus.Disposed -> throw Exception("Jupyter is disposed")
    }
  }
}
