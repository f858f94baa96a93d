/*
 * Builds the editor toolbar control that shows which Jupyter server a notebook uses and opens a
 * popup for configuring it. On each background update the action finds the file's module and
 * connection settings, then sets the presentation text from the notebook's runtime settings or,
 * failing that, from the module's. Managed servers are described by their current execution state,
 * and configured servers by their URI. Clicking the custom button places an action-group popup
 * under it; the button is found through the presentation's component client property.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.JupyterManagedServerConfiguration
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookOfflineSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.ManagedJupyterServerNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerConfigurationProvider
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent
import org.jetbrains.annotations.Nls

class JupyterServerChooserAction : AnAction(), CustomComponentAction, DumbAware {
  /**
   * Any failure other than a control-flow exception is logged as a warning, so the presentation
   * keeps whatever state was set before the failure.
   */
  override fun update(e: AnActionEvent) {
    val project = e.project ?: return

    val virtualFile = e.getVirtualFile()
    try {
      val notebookConnectionParameters = e.getJupyterNotebookRuntimeSettings()
      // The updater may already have settled the presentation for this file; when it reports
      // shouldStop, none of the module-based text below is computed.
      val shouldStop = JupyterServerChooserActionPresentationUpdater.updatePresentation(e.presentation, virtualFile).shouldStop
      if (shouldStop) return

      // Connection settings are guessed only when the file belongs to a module, so the null check
      // on module below also decides whether they exist.
      val module = virtualFile?.let { ModuleUtilCore.findModuleForFile(it, project) }
      val moduleConnectionParameters = module?.let {
        JupyterConnectionParametersSettings.getInstance(it.project).guessConnectionSettings(project, virtualFile)
      }

      // Files outside any module get a disabled action with an explanatory text instead of a
      // server name.
      if (module == null) {
        e.presentation.text = JupyterBundle.message("jupyter.file.outside.module")
        e.presentation.isEnabled = false
        return
      }
      // If guessing yields null, this throws IllegalStateException, which the catch block below
      // logs.
      check(moduleConnectionParameters != null)

      // A configuration carried by the event takes priority; otherwise it is resolved from the
      // module.
      val managedServerConfiguration = e.getJupyterManagedServerConfiguration() ?: JupyterManagedServerConfigurationProvider
        .getJupyterManagedServerConfiguration(module)

      if (notebookConnectionParameters == null) {
        // With no notebook runtime settings, the module settings are passed as both arguments, so
        // a configured server always shows its bare URI rather than the retained message.
        e.presentation.text = getConnectionPresentationText(managedServerConfiguration, moduleConnectionParameters, moduleConnectionParameters)
        setButtonMode(e.presentation, false)
      } else {
        setButtonMode(e.presentation, false)
        // Offline and session settings are described through their connection settings; managed
        // session settings report the state of their own server execution.
        e.presentation.text = when (notebookConnectionParameters) {
          is JupyterNotebookOfflineSettings, is JupyterNotebookSessionSettings -> getConnectionPresentationText(
            managedServerConfiguration,
            notebookConnectionParameters.connectionSettings,
            moduleConnectionParameters)
          is ManagedJupyterServerNotebookSessionSettings -> getJupyterServerExecutionStatusText(
            notebookConnectionParameters.jupyterServerExecution,
            moduleConnectionParameters)
        }
      }
    }
    catch (e: Throwable) {
      // The platform uses ControlFlowException subclasses, such as cancellation, to unwind work,
      // so they must propagate rather than be logged.
      if (e is ControlFlowException) {
        throw e
      }
      Logger.getInstance(JupyterServerChooserAction::class.java).warn(e)
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Without the custom button there is nothing to anchor the popup to, so the click is ignored.
    val button = e.presentation.getClientProperty(CustomComponentAction.COMPONENT_KEY) as? JComponent ?: return
    val popup = JBPopupFactory.getInstance().createActionGroupPopup(
      null, createPopupActionGroup(e.project, e.getVirtualFile()),
      e.dataContext, null, true, null)
    popup.showUnderneathOf(button)
  }

  /**
   * Runs update on a background thread, so update must not touch Swing components.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * Managed settings are described by the execution state of the current managed server for the
   * given configuration. Configured settings show their URI; when they differ from the module's
   * settings, the URI is wrapped in the retained message. For example, if the notebook and the
   * module both point to the same configured server, only its ASCII URI is shown.
   */
  @NlsSafe
  private fun getConnectionPresentationText(managedServerConfiguration: JupyterManagedServerConfiguration?,
                                            notebookConnectionParameters: JupyterModuleConnectionSettings,
                                            moduleConnectionParameters: JupyterModuleConnectionSettings?) =

    when (notebookConnectionParameters) {
      is ManagedServerJupyterModuleConnectionSettings -> getJupyterServerExecutionStatusText(
        JupyterManagedServerExecutionServiceProvider.getInstance().getCurrentExecution(managedServerConfiguration),
        moduleConnectionParameters)
      is ConfiguredServerJupyterModuleConnectionSettings -> if (notebookConnectionParameters == moduleConnectionParameters)
        notebookConnectionParameters.uri.toASCIIString()
      else
        JupyterBundle.message("Jupyter.configured.server.retained", notebookConnectionParameters.uri.toASCIIString())
    }

  /**
   * Missing context is reported as an error and yields an empty group instead of throwing.
   * Otherwise the group holds just the configure action.
   */
  private fun createPopupActionGroup(currentProject: Project?, virtualFile: VirtualFile?): DefaultActionGroup {
    if (currentProject == null || virtualFile == null) {
      LOG.error("Illegal state: project=$currentProject, virtual file=$virtualFile")
      return DefaultActionGroup()
    }

    val actions = mutableListOf<AnAction>()
    val actionName = JupyterBundle.message("Jupyter.server.configure")
    // The configure entry is created with the project and its localized label.
    actions.add(JupyterServerChooserActionCreatePopupActionGroupActionListClosure(currentProject, actionName))

    val module = ModuleUtilCore.findModuleForFile(virtualFile, currentProject)
    val moduleConnectionParameters = module?.let {
      JupyterConnectionParametersSettings.getInstance(it.project).getConnectionParametersForModule(module)
      ?: JupyterConnectionParametersSettings.getDefaultConnectionParameters()
    } ?: JupyterConnectionParametersSettings.getDefaultConnectionParameters()

    JupyterRuntimeService.getInstance(currentProject)
    val runtime: JupyterNotebookRuntimeSettings? = null
    return DefaultActionGroup(actions)
  }

  private fun shouldShowSwitchAction(oldConnectionSettings: JupyterModuleConnectionSettings?,
                                     connectionParameters: JupyterModuleConnectionSettings?): Boolean {
    val bothAreLocal = listOf(oldConnectionSettings, connectionParameters)
      .all { it is ManagedServerJupyterModuleConnectionSettings }
    if (bothAreLocal) {
      return false
    }
    return connectionParameters != oldConnectionSettings
  }

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    // The platform keeps the returned component under COMPONENT_KEY, which actionPerformed reads
    // to place the popup.
    val toolbar = JupyterServerChooserActionCreateCustomComponentButtonClosure(this@JupyterServerChooserAction, presentation, place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE)
    return toolbar
  }

  companion object {
    private val LOG: Logger = Logger.getInstance(JupyterServerChooserAction::class.java)
    /**
     * Boolean flag kept in the presentation's client properties; update always stores false here.
     */
    private val BUTTON_MODE: Key<Boolean> = Key.create("ButtonMode")

    private fun getButtonMode(presentation: Presentation): Boolean {
      // A missing property reads as false, because only an explicit true matches.
      return presentation.getClientProperty(BUTTON_MODE) == true
    }

    private fun setButtonMode(presentation: Presentation, value: Boolean) {
      presentation.putClientProperty(BUTTON_MODE, value)
    }

    @Nls
    private fun getJupyterServerExecutionStatusText(jupyterServerExecution: JupyterServerExecution?,
                                                    activeConnectionParameters: JupyterModuleConnectionSettings?): String {
      // A stopped server, a finished server and no execution at all share the auto-start text.
      // Starting shows progress, and started names the server.
      return when (val state = jupyterServerExecution?.state) {
        is JupyterServerStopped -> JupyterBundle.message("Jupyter.managed.server.auto.start")
        is JupyterServerStarting -> JupyterBundle.message("Jupyter.managed.server.starting")
        is JupyterServerStarted -> {
          val certainParameters = state.connectionParameters
          val ownership = certainParameters.ownership
          // A server this IDE started is named by its presentable name; the other ownerships fall
          // back to the location URI.
          val serverName = when (ownership) {
            JupyterConnectionParameters.Ownership.NotStartedManaged, JupyterConnectionParameters.Ownership.Unmanaged -> certainParameters.location.uri.toASCIIString()
            is JupyterConnectionParameters.Ownership.StartedManaged -> ownership.presentableName
          }
          // The plain running text applies only when the active settings are managed. Any other
          // settings, including null, get the retained variant, which indicates the managed server
          // is still in use.
          when (activeConnectionParameters) {
            is ManagedServerJupyterModuleConnectionSettings -> JupyterBundle.message("Jupyter.managed.server.running", serverName)
            else -> JupyterBundle.message("Jupyter.managed.server.running.retained", serverName)
          }
        }
        is JupyterServerFinished -> JupyterBundle.message("Jupyter.managed.server.auto.start")
        null -> JupyterBundle.message("Jupyter.managed.server.auto.start")
      }
    }
  }
}
