/*
 * Labels a notebook's toolbar with the Jupyter server its file will use and, when clicked, shows a
 * popup with one configuration entry. During update, registered presentation updaters run first
 * and may end the update early. Otherwise the file's module and guessed connection settings are
 * resolved, and the label is picked by the notebook's runtime settings. With no settings, offline
 * settings or session settings, the label comes from connection-based text; managed sessions show
 * the managed server's execution state. Both paths share one status-text helper that maps server
 * states to bundle messages.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.JupyterManagedServerConfiguration
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookOfflineSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.ManagedJupyterServerNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerConfigurationProvider
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStopped
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import org.jetbrains.annotations.Nls

/**
 * An action, which represents the current Jupyter server. When being
 * invoked, the action populates a popup actions group to show quick
 * access to Jupyter infrastructure.
 */
class JupyterServerChooserAction: DefaultActionGroup(), DumbAware, ActionRemoteBehaviorSpecification.BackendOnly {

  /**
   * The label is shown as small toolbar text, and isPerformGroup makes a click run actionPerformed
   * instead of expanding the group's children.
   */
  init {
    templatePresentation.also {
      it.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
      it.putClientProperty(ActionUtil.USE_SMALL_FONT_IN_TOOLBAR, true)
      it.isPerformGroup = true
    }
  }

  override fun update(e: AnActionEvent) {
    // Without a project the presentation is left exactly as it was.
    val project = e.project ?: return
    val virtualFile: VirtualFile? = e.getVirtualFile()

    try {
      val settings: JupyterNotebookRuntimeSettings? = e.jupyterNotebookRuntimeSettings

      // Any extension returning Stop owns the presentation from here on, so none of the text below
      // is computed.
      when (JupyterServerChooserActionPresentationUpdater.updatePresentation(e.presentation, virtualFile)) {
        JupyterServerChooserActionPresentationUpdater.Result.Stop -> return
        JupyterServerChooserActionPresentationUpdater.Result.Continue -> Unit
      }

      val module: Module? = virtualFile?.let { ModuleUtilCore.findModuleForFile(it, project) }
      // Settings are guessed only for a file inside a module; if the guess is null for a found
      // module, the check below throws IllegalStateException, which the catch logs, leaving the
      // text unchanged.
      val connectionSettings: JupyterModuleConnectionSettings? = module?.let { JupyterConnectionParametersSettings.getInstance(it.project).guessConnectionSettings(project, virtualFile) }

      // A file outside every module gets a fixed label and a disabled action.
      if (module == null) {
        e.presentation.text = JupyterBundle.message("jupyter.file.outside.module")
        e.presentation.isEnabled = false
        return
      }

      check(connectionSettings != null)

      // A configuration supplied in the event data takes precedence over the one derived from the
      // module.
      val managedServerConfiguration: JupyterManagedServerConfiguration = e.jupyterManagedServerConfiguration ?: JupyterManagedServerConfigurationProvider.getJupyterManagedServerConfiguration(module)

      // With no runtime settings the guessed settings act as both notebook and active parameters,
      // so a configured server always shows its bare URI and never the retained variant.
      val text: String = when (settings) {
        null -> getConnectionPresentationText(
          managedServerConfiguration = managedServerConfiguration,
          notebookConnectionParameters = connectionSettings,
          activeConnectionParameters = connectionSettings
        )
        is JupyterNotebookOfflineSettings, is JupyterNotebookSessionSettings -> getConnectionPresentationText(
          managedServerConfiguration = managedServerConfiguration,
          notebookConnectionParameters = settings.connectionSettings,
          activeConnectionParameters = connectionSettings
        )
        is ManagedJupyterServerNotebookSessionSettings -> getJupyterServerExecutionStatusText(
          jupyterServerExecution = settings.jupyterServerExecution,
          activeConnectionParameters = connectionSettings
        )
      }

      e.presentation.text = text
    }
    catch (t: Throwable) {
      // Control-flow exceptions such as cancellation must propagate; every other failure is only
      // logged, so the toolbar update does not break.
      if (t is ControlFlowException) throw t
      thisLogger().warn(t)
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The popup is anchored to the component that raised the input event; if there is no such
    // component, nothing is shown.
    val component: Component = e.inputEvent?.source as? Component ?: return
    val actionsGroup: DefaultActionGroup = createPopupActionGroup(e.project, e.getVirtualFile())
    val popup: ListPopup = JBPopupFactory.getInstance().createActionGroupPopup(null, actionsGroup, e.dataContext, null, true, null)
    popup.showUnderneathOf(component)
  }

  /**
   * Update runs on a background thread, which allows the module lookup and settings guessing it
   * performs.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * For managed settings this reports the current managed execution's status; for configured
   * settings it shows the server URI, wrapped in the retained message when the notebook's settings
   * differ from the module's active ones.
   */
  @NlsSafe
  private fun getConnectionPresentationText(
    managedServerConfiguration: JupyterManagedServerConfiguration,
    notebookConnectionParameters: JupyterModuleConnectionSettings,
    activeConnectionParameters: JupyterModuleConnectionSettings,
  ): String = when (notebookConnectionParameters) {
    is ManagedServerJupyterModuleConnectionSettings -> {
      val jupyterServerExecution: JupyterServerExecution? = JupyterManagedServerExecutionServiceProvider.getInstance().getCurrentExecution(managedServerConfiguration)
      getJupyterServerExecutionStatusText(
        jupyterServerExecution = jupyterServerExecution,
        activeConnectionParameters = activeConnectionParameters
      )
    }
    is ConfiguredServerJupyterModuleConnectionSettings -> when (notebookConnectionParameters == activeConnectionParameters) {
      // Equal settings mean the notebook uses the module's currently active configured server.
      true -> notebookConnectionParameters.uri.toASCIIString()!!
      false -> JupyterBundle.message("Jupyter.configured.server.retained", notebookConnectionParameters.uri.toASCIIString())
    }
  }

  /**
   * Needs both project and file; if either is missing, an error is logged and an empty group is
   * returned, so the popup has no items.
   */
  private fun createPopupActionGroup(currentProject: Project?, virtualFile: VirtualFile?): DefaultActionGroup {
    if (currentProject != null && virtualFile != null) {
      val listChooserTitle = JupyterBundle.message("Jupyter.server.configure")
      // The group holds a single entry, built from the project and the configure title.
      return DefaultActionGroup(listOf(JupyterServerChooserActionCreatePopupActionGroupActionListClosure(currentProject, listChooserTitle)))
    }
    thisLogger().error("Illegal state: project=$currentProject, virtual file=$virtualFile")
    return DefaultActionGroup()
  }

  /**
   * No execution, a stopped server and a finished server all map to the auto-start message; a
   * starting server gets its own message; a started server shows a name or URI.
   */
  @Nls
  private fun getJupyterServerExecutionStatusText(
    jupyterServerExecution: JupyterServerExecution?,
    activeConnectionParameters: JupyterModuleConnectionSettings,
  ): String = when (val state = jupyterServerExecution?.state) {
    null -> JupyterBundle.message("Jupyter.managed.server.auto.start")
    is JupyterServerStopped -> JupyterBundle.message("Jupyter.managed.server.auto.start")
    is JupyterServerStarting -> JupyterBundle.message("Jupyter.managed.server.starting")
    is JupyterServerStarted -> {
      val connectionParameters = state.connectionParameters
      // A server started by the managed service shows its presentable name; a not-started managed
      // server or an unmanaged one shows its location URI.
      val urlString: String = when (val ownership: JupyterConnectionParameters.Ownership = connectionParameters.ownership) {
        JupyterConnectionParameters.Ownership.NotStartedManaged, JupyterConnectionParameters.Ownership.Unmanaged -> connectionParameters.location.uri.toASCIIString()
        is JupyterConnectionParameters.Ownership.StartedManaged -> ownership.presentableName
      }
      // When the module's active settings are not managed-server settings, the running server is
      // reported with the retained message.
      when (activeConnectionParameters) {
        is ManagedServerJupyterModuleConnectionSettings -> JupyterBundle.message("Jupyter.managed.server.running", urlString)
        else -> JupyterBundle.message("Jupyter.managed.server.running.retained", urlString)
      }
    }
    is JupyterServerFinished -> JupyterBundle.message("Jupyter.managed.server.auto.start")
  }
}
