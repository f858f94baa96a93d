/*
 * Provides the notebook toolbar control that shows which Jupyter server a notebook file uses,
 * drawn as a text button with a drop-down arrow. The platform calls update on a background thread;
 * it finds the file's module and guesses the connection settings. It then turns the notebook's
 * runtime settings, or the guessed settings when there are none, into a label through a visitor.
 * Clicking the button shows a popup under the same component, built from the current project and
 * file. The presentation's client properties hold the button-mode flag and the component the popup
 * is anchored to.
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
import com.intellij.jupyter.core.jupyter.connections.configuration.JupyterServerConfigurable
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerConfigurationProvider
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStopped
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.JBInsets

import java.awt.Insets

import javax.swing.JComponent

import org.jetbrains.annotations.Nls

internal class JupyterServerChooserAction : AnAction(), CustomComponentAction, DumbAware {

  /**
   * Returns early without a project. Any failure other than a control-flow exception is logged, so
   * the label keeps its previous text.
   */
  override fun update(e: AnActionEvent) {
    val project = e.project ?: return
    val virtualFile = e.getVirtualFile()

    try {
      val runtimeSettings = e.getJupyterNotebookRuntimeSettings()

      // The module lookup needs a file, and the settings guess runs only when a module was found,
      // so both stay null for a file outside any module.
      val module = virtualFile?.let { ModuleUtilCore.findModuleForFile(it, project) }
      val connectionSettings = module?.project?.let { JupyterConnectionParametersSettings.getInstance(it).guessConnectionSettings(project, virtualFile) }

      // This runs after the guess but before the check below, so a file outside a module disables
      // the control instead of failing the check.
      if (module == null) {
        e.presentation.setText(JupyterBundle.message("jupyter.file.outside.module"))
        e.presentation.isEnabled = false
        return
      }
      // A null guess inside a module throws IllegalStateException here, which the catch below only
      // logs.
      check(connectionSettings != null)

      // A configuration supplied with the event wins; otherwise the module's own managed-server
      // configuration is used.
      val configuration = e.getJupyterManagedServerConfiguration()
                          ?: JupyterManagedServerConfigurationProvider.getJupyterManagedServerConfiguration(module)

      // With no runtime yet, the guessed settings count as both the notebook's and the active
      // ones, so a configured server shows only its URI.
      if (runtimeSettings == null) {
        e.presentation.setText(getConnectionPresentationText(configuration, connectionSettings, connectionSettings))
        e.presentation.buttonMode = false
        return
      }

      // Both branches store false under the button-mode key.
      e.presentation.buttonMode = false
      // Offline and session runtimes compare their own stored settings with the guessed ones,
      // while a managed-server session reports its execution's status directly.
      runtimeSettings.accept(object : JupyterNotebookRuntimeSettings.Visitor<Unit> {
        override fun visit(settings: JupyterNotebookOfflineSettings) {
          e.presentation.setText(getConnectionPresentationText(configuration, settings.connectionSettings, connectionSettings))
        }

        override fun visit(settings: JupyterNotebookSessionSettings) {
          e.presentation.setText(getConnectionPresentationText(configuration, settings.connectionSettings, connectionSettings))
        }

        override fun visit(settings: ManagedJupyterServerNotebookSessionSettings) {
          e.presentation.setText(getJupyterServerExecutionStatusText(settings.jupyterServerExecution, connectionSettings))
        }
      })
    }
    catch (t: Throwable) {
      // Control-flow exceptions must propagate; anything else is only logged
      if (t is ControlFlowException) throw t
      thisLogger().warn(t)
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The popup needs the component the platform stored under COMPONENT_KEY as its anchor; without
    // one the click does nothing.
    val ourComponent = e.presentation.getClientProperty(CustomComponentAction.COMPONENT_KEY) ?: return
    val popup = JBPopupFactory.getInstance().createActionGroupPopup(
      null, createPopupActionGroup(e.project, e.getVirtualFile()), e.dataContext, null, true, null
    )
    popup.showUnderneathOf(ourComponent)
  }

  /**
   * BGT lets update run module and settings lookups off the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * For managed settings the label comes from the configuration's current execution. For a
   * configured server it is the URI, wrapped in the retained message when the notebook's settings
   * differ from the active ones. Example: notebook on configured URI A while the module is now
   * managed gives the retained text with A.
   */
  @NlsSafe
  fun getConnectionPresentationText(
    managedServerConfiguration: JupyterManagedServerConfiguration,
    notebookConnectionParameters: JupyterModuleConnectionSettings,
    activeConnectionParameters: JupyterModuleConnectionSettings,
  ): String {
    return when (notebookConnectionParameters) {
      is ManagedServerJupyterModuleConnectionSettings -> {
        val execution = JupyterManagedServerExecutionServiceProvider.getInstance()
          .getCurrentExecution(managedServerConfiguration)

        getJupyterServerExecutionStatusText(execution, activeConnectionParameters)
      }
      is ConfiguredServerJupyterModuleConnectionSettings -> {
        if (notebookConnectionParameters == activeConnectionParameters)
          notebookConnectionParameters.uri.toASCIIString()
        else
          JupyterBundle.message("Jupyter.configured.server.retained", notebookConnectionParameters.uri.toASCIIString())
      }
    }
  }

  /**
   * A missing project or file is logged as an error and yields an empty group. Otherwise the group
   * starts with an entry that opens the settings dialog on the Jupyter server page.
   */
  private fun createPopupActionGroup(currentProject: Project?, virtualFile: VirtualFile?): DefaultActionGroup {
    if (currentProject == null || virtualFile == null) {
      LOG.error("Illegal state: project=$currentProject, virtual file=$virtualFile")
      return DefaultActionGroup()
    }

    val actionList = mutableListOf<AnAction>(object : AnAction(JupyterBundle.message("Jupyter.server.configure")) {
      override fun actionPerformed(e: AnActionEvent) {
        ShowSettingsUtil.getInstance().showSettingsDialog(currentProject, JupyterServerConfigurable::class.java)
      }
    })
    val module = ModuleUtilCore.findModuleForFile(virtualFile, currentProject)
    val moduleConnectionParameters = module?.let { JupyterConnectionParametersSettings.getInstance(it.project)?.getConnectionParametersForModule(module) }
                                     ?: JupyterConnectionParametersSettings.getDefaultConnectionParameters()
    val jupyterRuntimeService = JupyterRuntimeService.getInstance(currentProject)
    val runtime: JupyterNotebookRuntimeSettings? = null

    return DefaultActionGroup(actionList)
  }

  /**
   * Two managed settings never count as a switch. Any other pair does only when they are unequal;
   * for example, a managed and a configured setting give true unless they compare equal.
   */
  private fun shouldShowSwitchAction(currentSettings: JupyterModuleConnectionSettings, moduleSettings: JupyterModuleConnectionSettings): Boolean {
    if (listOf(currentSettings, moduleSettings).all { it is ManagedServerJupyterModuleConnectionSettings }) {
      return false
    }
    return moduleSettings != currentSettings
  }

  /**
   * Removing the insets keeps the button compact in the toolbar, and the down arrow is always
   * drawn to show that a click opens a popup.
   */
  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    val result: ActionButtonWithText = object : ActionButtonWithText(this, presentation, place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE) {
      override fun getInsets(): Insets {
        return JBInsets.emptyInsets()
      }

      override fun shallPaintDownArrow(): Boolean = true
    }
    return result
  }

  companion object {

    private val LOG: Logger = Logger.getInstance(JupyterServerChooserAction::class.java)

    /**
     * Client-property key on the presentation that holds the button-mode flag.
     */
    private val BUTTON_MODE = Key.create<Boolean>("ButtonMode")

    /**
     * Reads true only when the stored value is exactly true, so an unset property reads as false.
     */
    private var Presentation.buttonMode: Boolean
      get() = getClientProperty(BUTTON_MODE) == true
      set(value) = putClientProperty(BUTTON_MODE, value)


    /**
     * A stopped server, a missing execution and a finished server all give the auto-start text. A
     * starting server gives the starting text. A running server is named by its URI when not
     * started by the IDE, or by its presentable name when it was. That name goes into the running
     * text if the active settings are managed, otherwise into the retained variant.
     */
    @Nls
    fun getJupyterServerExecutionStatusText(
      execution: JupyterServerExecution?,
      activeConnectionParameters: JupyterModuleConnectionSettings,
    ): String {
      return when (val state = execution?.state) {
        is JupyterServerStopped, null -> JupyterBundle.message("Jupyter.managed.server.auto.start")
        is JupyterServerStarting -> JupyterBundle.message("Jupyter.managed.server.starting")
        is JupyterServerStarted -> {
          val connectionParameters = state.connectionParameters
          val serverIdentifier = when (val o = connectionParameters.ownership) {
            JupyterConnectionParameters.Ownership.NotStartedManaged, JupyterConnectionParameters.Ownership.Unmanaged -> connectionParameters.location.uri.toASCIIString()
            is JupyterConnectionParameters.Ownership.StartedManaged -> o.presentableName
          }
          if (activeConnectionParameters is ManagedServerJupyterModuleConnectionSettings)
            JupyterBundle.message("Jupyter.managed.server.running", serverIdentifier)
          else
            JupyterBundle.message("Jupyter.managed.server.running.retained", serverIdentifier)
        }
        is JupyterServerFinished -> JupyterBundle.message("Jupyter.managed.server.auto.start")
      }
    }
  }
}
