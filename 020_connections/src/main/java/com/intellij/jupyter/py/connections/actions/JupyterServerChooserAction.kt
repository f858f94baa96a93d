/*
 * Drives a toolbar dropdown for Python notebooks that shows which Jupyter server configuration the
 * notebook uses and lets the user switch it. update builds the label and icon from the module, the
 * interpreter, the kernel state and the file's stored config. actionPerformed opens the
 * interpreter chooser when no SDK is set, and otherwise opens a popup of server actions, stored
 * configs and settings. Picking a different config asks for confirmation when a running session
 * uses another config. It then stores the choice for the file and passes the project and notebook
 * to launchBackground.
 */
package com.intellij.jupyter.py.connections.actions

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.action.getKernelState
import com.intellij.jupyter.core.jupyter.connections.execution.message.getIconForKernelState
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.py.connections.managed.server.getJupyterManagedServerExecution
import com.intellij.jupyter.py.helper.getPythonSdk
import com.intellij.jupyter.py.helper.getSuggestedModule
import com.intellij.jupyter.py.helper.isPyNotebook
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
import com.intellij.ui.ColorUtil
import com.intellij.util.ui.UIUtil
import com.jetbrains.python.sdk.PySdkPopupFactory
import com.jetbrains.python.sdk.configuration.PythonSdkCreationWaiter
import java.awt.Component

internal class JupyterServerChooserAction : DefaultActionGroup(), DumbAware, ActionRemoteBehaviorSpecification.BackendOnly {
  init {
    templatePresentation.apply {
      putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
      putClientProperty(ActionUtil.USE_SMALL_FONT_IN_TOOLBAR, true)
      // Makes the group run actionPerformed when clicked instead of just expanding its children as
      // a submenu.
      isPerformGroup = true
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val dataContext = e.dataContext
    // Both popups are anchored under the clicked component, so an event without a component source
    // opens nothing.
    val component = e.inputEvent?.source as? Component ?: return
    val module = getSuggestedModule(dataContext) ?: return

    val sdk = getPythonSdk(dataContext)
    if (sdk == null) {
      // No interpreter yet: offer the SDK selection popup instead of the server list
      val popup = PySdkPopupFactory(module)
      popup.createPopup(dataContext).showUnderneathOf(component)
      return
    }

    val actionGroup = createPopupActionGroup(e) ?: return
    val popup = JBPopupFactory.getInstance().createActionGroupPopup(null, actionGroup, dataContext, null, true, null)
    popup.showUnderneathOf(component)
  }

  override fun update(e: AnActionEvent) {
    // Starts hidden, so every early return below leaves the action invisible until a Python
    // notebook backed by a real file is confirmed.
    e.presentation.isEnabledAndVisible = false
    if (!isPyNotebook(e.dataContext)) return

    val project = e.project ?: return
    val notebookFile = getNotebookFile(e) ?: return
    if (notebookFile.file == null) return

    e.presentation.isEnabledAndVisible = true
    val module = getSuggestedModule(e.dataContext)
    if (module == null) {
      e.presentation.text = JupyterRemoteBundle.message("action.JupyterServerChooserAction.text.no.module")
      // Stays visible but disabled, so the text explains why the chooser cannot be used.
      e.presentation.isEnabled = false
      return
    }
    // Checked before the SDK lookup, so an interpreter still being created shows a spinner rather
    // than the "SDK not selected" warning.
    if (PythonSdkCreationWaiter.isCreatingSdk(module)) {
      e.presentation.text = JupyterPyBundle.message("progress.text.creating.python.sdk.label")
      e.presentation.icon = AnimatedIcon.Default()
      return
    }

    val sdk = getPythonSdk(e.dataContext)
    if (sdk == null) {
      e.presentation.text = JupyterRemoteBundle.message("Jupyter.managed.server.sdk.is.not.selected")
      e.presentation.icon = AllIcons.General.Warning
      return
    }

    // Only reached once a module and an SDK exist, so the icon reflects the kernel and the text
    // reflects the server config.
    val kernelState = getKernelState(e)
    e.presentation.icon = getIconForKernelState(kernelState)

    val manager = JupyterConnectionSettingsManager.getInstance()
    val config = manager.getConfigForVirtualFileOrDefault(notebookFile, project)
    e.presentation.text = getTextForConfig(config, e)
  }

  /**
   * update runs on a background thread, so the settings and execution lookups it makes stay off
   * the UI thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  @NlsActions.ActionText
  private fun getTextForConfig(serverConfig: JupyterServerConfig, e: AnActionEvent, isDropdown: Boolean = false): String {
    val dataContext = e.dataContext
    val sdk = getPythonSdk(dataContext) ?: return JupyterRemoteBundle.message("Jupyter.managed.server.sdk.is.not.selected")
    val execution = getJupyterManagedServerExecution(e)
    // Prefers the SDK version string and falls back to its name when that is null.
    val sdkName = sdk.versionString ?: sdk.name

    val text = "${serverConfig.name} (${
      when (serverConfig) {
        is JupyterManagedServerConfig -> serverConfig.pythonExecutionMode.optionName
        is JupyterConfiguredServerConfig -> serverConfig.authType.title
      }
    })"

    if (!isDropdown) return text

    val state = execution?.state
    // Plain text is returned when no managed execution exists, when its server is not started, or
    // when it was started for a different config.
    if (state !is JupyterServerStarted || state.connectionParameters.config != serverConfig) {
      return text
    }

    // Running server for this config: append the interpreter and server address in info color
    val host = state.connectionParameters.uri.toString()
    // The bundle template gets the label, the info foreground color as "#" plus hex, and "sdk:
    // uri" as its three arguments.
    return JupyterBundle.message("Jupyter.server.chooser.dropdown.entry.html", text, "#${ColorUtil.toHex(UIUtil.getLabelInfoForeground())}", "$sdkName: $host")
  }

  private fun createPopupActionGroup(e: AnActionEvent): DefaultActionGroup? {
    val notebookFile = getNotebookFile(e) ?: return null
    val file = notebookFile.file ?: return null
    val project = e.project ?: return null
    val settingsManager = JupyterConnectionSettingsManager.getInstance()

    // Remote virtual files get no config entries, so their popup holds only the server actions and
    // the settings action.
    val availableConfigs = if (file !is JupyterRemoteVirtualFile) settingsManager.all else emptyList<JupyterServerConfig>()
    val currentConfig = settingsManager.getConfigForVirtualFileOrDefault(notebookFile, project)
    val configActions = availableConfigs.map { s ->
      val icon = if (s == currentConfig) AllIcons.Actions.Checked else null
      val text = getTextForConfig(s, e, true)
      DumbAwareAction.create(text, icon) {
        if (s == currentConfig) return@create
        // A cancelled dialog leaves the file's stored config unchanged and skips the background
        // call.
        if (!askUserConfirmation(project, file, s)) return@create
        settingsManager.setConfigForFile(file, s)
        launchBackground(JupyterServerChooserActionCreatePopupActionGroupSelectConnectionActionsClosure1x1x1(project, notebookFile))
      }
    }

    // listOfNotNull drops any action id not registered with ActionManager. The resulting order is:
    // server separator, server actions, config separator, config entries, a plain separator and
    // the settings action.
    val actionGroup = listOfNotNull(
      Separator.create(JupyterRemoteBundle.message("separator.server.actions")),
      ActionManager.getInstance().getAction("JupyterConnectToServerAction"),
      ActionManager.getInstance().getAction("JupyterKernelManagementAction"),
      ActionManager.getInstance().getAction("JupyterShutdownNotebookAction")
    ) + Separator.create(JupyterRemoteBundle.message("separator.config.actions")) + configActions + listOfNotNull(
      Separator.create(),
      ActionManager.getInstance().getAction("OpenJupyterSettingsAction")
    )

    return DefaultActionGroup(actionGroup)
  }

  private fun askUserConfirmation(project: Project, virtualFile: VirtualFile, config: JupyterServerConfig): Boolean {
    // The dialog appears only when a session exists, has a config and that config differs from the
    // chosen one. Every other case approves the switch, and the dialog returns true only for OK.
    val existingSession = JupyterExecutionManager.getInstance(project, virtualFile).session ?: return true
    val existingConfig = existingSession.connectionParameters.config ?: return true
    if (config == existingConfig) return true

    return Messages.showOkCancelDialog(
      project,
      JupyterRemoteBundle.message("change.jupyter.config.dialog.confirm.message", existingConfig.name),
      JupyterRemoteBundle.message("change.jupyter.config.dialog.confirm.title"),
      Messages.getOkButton(),
      Messages.getCancelButton(),
      Messages.getQuestionIcon()
    ) == Messages.OK
  }
}
