/*
 * Provides the toolbar control for Python notebooks that shows which Jupyter server the notebook
 * uses and opens a chooser popup when clicked. update runs on a background thread. It hides the
 * control unless the context is a Python notebook backed by a file, then sets its label and icon
 * from the module, SDK creation, SDK presence, kernel state and the saved server config.
 * actionPerformed opens either the interpreter picker or a popup from createPopupActionGroup. In
 * that popup, choosing a config asks askUserConfirmation, stores the config for the file, then
 * launches a background task. getTextForConfig is used by both the toolbar label and the popup
 * entries.
 */
package com.intellij.jupyter.py.connections.actions

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.action.kernelState
import com.intellij.jupyter.core.jupyter.connections.execution.message.getIconForKernelState
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerPackageInstalling
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStartError
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.py.connections.managed.server.currentKernel
import com.intellij.jupyter.py.connections.managed.server.getJupyterManagedServerExecution
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.jupyter.py.helper.pythonSdk
import com.intellij.jupyter.py.helper.suggestedModule
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsActions
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.AnimatedIcon
import com.jetbrains.python.sdk.PySdkPopupFactory
import com.jetbrains.python.sdk.configuration.PythonSdkCreationWaiter

import java.awt.Component

import org.jetbrains.annotations.Nls

/**
 * Acts as one clickable toolbar button whose menu is built fresh on each click rather than held as
 * static children.
 */
class JupyterServerChooserAction : DefaultActionGroup(), DumbAware, ActionRemoteBehaviorSpecification.BackendOnly {
  init {
    templatePresentation.apply {
      putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
      putClientProperty(ActionUtil.USE_SMALL_FONT_IN_TOOLBAR, true)
      // Makes a click on the group run actionPerformed instead of expanding a submenu.
      isPerformGroup = true
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The popup is anchored under the component that raised the input event, so an invocation
    // whose source is not a Component does nothing.
    val component = e.inputEvent?.source as? Component ?: return
    val module = e.dataContext.suggestedModule ?: return
    val pythonSdk = e.dataContext.pythonSdk
    // With no interpreter chosen, the interpreter picker replaces the server menu, matching the
    // warning label that update shows in this case.
    if (pythonSdk == null) {
      PySdkPopupFactory(module).createPopup(e.dataContext).showUnderneathOf(component)
      return
    }

    val group = createPopupActionGroup(e) ?: return
    JBPopupFactory.getInstance().createActionGroupPopup(null, group, e.dataContext, null, true, null)
      .showUnderneathOf(component)
  }

  override fun update(e: AnActionEvent) {
    // Starting hidden means every early return below leaves the control hidden; it becomes visible
    // only once a Python notebook with a backing file is found.
    e.presentation.setEnabledAndVisible(false)

    if (!e.dataContext.isPyNotebook) {
      return
    }

    val project = e.project ?: return
    val notebookFile = e.dataContext.getNotebookFile() ?: return
    // Server settings are looked up per VirtualFile, so a notebook without one gets no control.
    if (notebookFile.file == null) return
    e.presentation.setEnabledAndVisible(true)

    val module = e.dataContext.suggestedModule
    // The control stays visible but disabled, so the label can explain why it cannot be used.
    if (module == null) {
      e.presentation.text = JupyterRemoteBundle.message("action.JupyterServerChooserAction.text.no.module")
      e.presentation.isEnabled = false
      return
    }

    // While an SDK is being created, a spinner and progress label are shown and the control stays
    // enabled.
    if (PythonSdkCreationWaiter.isCreatingSdk(module)) {
      e.presentation.text = JupyterPyBundle.message("progress.text.creating.python.sdk.label")
      e.presentation.icon = AnimatedIcon.Default()
      return
    }

    val pythonSdk = e.dataContext.pythonSdk
    if (pythonSdk == null) {
      e.presentation.text = JupyterRemoteBundle.message("Jupyter.managed.server.sdk.is.not.selected")
      e.presentation.icon = AllIcons.General.Warning
      return
    }

    // The icon reflects the kernel state, while the text below reflects the saved connection
    // config.
    val kernelState = e.kernelState
    e.presentation.icon = kernelState.getIconForKernelState()

    // Falls back to the default config when nothing is saved for this file.
    val savedSettings = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(notebookFile.file, project)
    e.presentation.text = getTextForConfig(savedSettings, e)
  }

  /**
   * Managed configs are labelled with their interpreter and server state, while configured servers
   * show only their name.
   */
  @NlsActions.ActionText
  private fun getTextForConfig(serverConfig: JupyterServerConfig, e: AnActionEvent): String =
    when (serverConfig) {
      is JupyterManagedServerConfig -> {
        val pythonSdk = e.dataContext.pythonSdk
        if (pythonSdk == null) {
          JupyterRemoteBundle.message("Jupyter.managed.server.sdk.is.not.selected")
        }
        else {
          val execution = e.getJupyterManagedServerExecution()

          // If the SDK has no version string, its name is used. For example, an SDK named "venv"
          // with no version yields "venv".
          val versionString = pythonSdk.versionString ?: pythonSdk.name
          // The config name is added only when several managed configs exist, giving "name
          // (version)", so that entries can be told apart.
          val interpreterName = if (JupyterConnectionSettingsManager.getInstance().isMoreThanOneManaged()) {
            "${serverConfig.name} ($versionString)"
          } else versionString
          getManagedServerStatusText(interpreterName, execution)
        }
      }
      is JupyterConfiguredServerConfig -> {
        serverConfig.name
      }
    }

  /**
   * update runs off the UI thread, so everything it reads must be safe to read from a background
   * thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  /**
   * Returns null when there is no notebook file or project, and actionPerformed then shows
   * nothing.
   */
  private fun createPopupActionGroup(e: AnActionEvent): DefaultActionGroup? {
    val notebookFile = e.dataContext.getNotebookFile() ?: return null
    val virtualFile = notebookFile.file
    val project = e.project ?: return null
    val settingsManager = JupyterConnectionSettingsManager.getInstance()

    // Remote notebook files are not offered any server configurations
    val connections = if (virtualFile !is JupyterRemoteVirtualFile) settingsManager.all else emptyList()

    // The stored or default config gets the check mark, and picking it again does nothing.
    val selectedConnection = settingsManager.getConfigForVirtualFileOrDefault(virtualFile, project)

    // Each available config becomes one popup entry, labelled the same way as the toolbar text.
    val selectConnectionActions = connections.map { config ->
      val icon = if (config == selectedConnection) AllIcons.Actions.Checked else null
      val name = getTextForConfig(config, e)

      DumbAwareAction.create(name, icon) { _ ->
        if (config == selectedConnection) return@create

        // The new config is stored for the file only after the user confirms, and the background
        // task is launched only after that store.
        if (askUserConfirmation(project, virtualFile, config)) {
          settingsManager.setConfigForFile(virtualFile, config)
          launchBackground(JupyterServerChooserActionCreatePopupActionGroupSelectConnectionActionsClosure1x1x1(project, notebookFile))
        }
      }
    }

    // getAction returns null for an unregistered id, and listOfNotNull below drops such actions
    // from the menu.
    val openSettingsAction = ActionManager.getInstance().getAction("OpenJupyterSettingsAction")
    val shutdownNotebookAction = ActionManager.getInstance().getAction("JupyterShutdownNotebookAction")
    val switchKernelAction = ActionManager.getInstance().getAction("JupyterKernelManagementAction")
    val connectToServer = ActionManager.getInstance().getAction("JupyterConnectToServerAction")

    val currentKernel = e.currentKernel
    // The first section is titled with the current kernel's display name, or with a generic
    // server-actions title when there is no kernel.
    val kernelSectionTitle = currentKernel?.displayName ?: JupyterRemoteBundle.message("separator.server.actions")
    // The menu has three parts: the kernel or server actions, then the config choices under their
    // own separator, then the settings action after a plain separator.
    return DefaultActionGroup(
      listOfNotNull(
        Separator.create(kernelSectionTitle),
        connectToServer,
        switchKernelAction,
        shutdownNotebookAction
      ) +
      Separator.create(JupyterRemoteBundle.message("separator.config.actions")) +
      selectConnectionActions +
      listOfNotNull(
        Separator.create(),
        openSettingsAction
      )
    )
  }

  /**
   * Returns true without a dialog when the file has no session, the session has no config, or the
   * chosen config is already the one connected. Otherwise it asks OK/Cancel, naming the current
   * connection, and returns true only for OK.
   */
  private fun askUserConfirmation(project: Project, virtualFile: VirtualFile, config: JupyterServerConfig): Boolean {
    val session = JupyterExecutionManager.getInstance(project, virtualFile).session ?: return true
    val existingConnectionConfig = session.connectionParameters.config ?: return true
    if (config == existingConnectionConfig) {
      return true
    }

    val selectedConnectionName = existingConnectionConfig.name
    return Messages.showOkCancelDialog(project,
                                       JupyterRemoteBundle.message("change.jupyter.config.dialog.confirm.message", selectedConnectionName),
                                       JupyterRemoteBundle.message("change.jupyter.config.dialog.confirm.title"),
                                       Messages.getOkButton(),
                                       Messages.getCancelButton(),
                                       Messages.getQuestionIcon()) == Messages.OK
  }


  /**
   * Maps the managed server execution state to a label that embeds the interpreter name, and adds
   * the server URI once the server has started.
   */
  @Nls
  private fun getManagedServerStatusText(interpreterName: String, execution: JupyterServerExecution?) =
    when (val state = execution?.state) {
      // A missing execution is treated like a stopped or finished server, so the label says the
      // server will start automatically.
      null, is JupyterServerStopped, is JupyterServerFinished -> {
        JupyterBundle.message("Jupyter.managed.server.auto.start", interpreterName)
      }
      is JupyterServerStarting -> JupyterBundle.message("Jupyter.managed.server.starting", interpreterName)
      is JupyterServerPackageInstalling -> JupyterBundle.message("Jupyter.managed.server.package.installing", interpreterName)
      is JupyterServerStartError -> JupyterBundle.message("Jupyter.managed.server.failed", interpreterName)
      is JupyterServerStarted -> JupyterBundle.message("Jupyter.managed.server.running", interpreterName, state.connectionParameters.uri.toString())
    }
}
