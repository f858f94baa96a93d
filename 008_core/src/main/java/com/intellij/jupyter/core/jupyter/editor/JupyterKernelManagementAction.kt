/*
 * Provides the notebook toolbar button that shows which kernel is in use and opens a popup for
 * choosing another kernel spec. `update` runs on a background thread and picks one of two
 * presentations. Without a live session it shows the spec stored in the notebook or in the offline
 * settings. With a session, the icon follows the managed server state and the kernel's execution
 * state. `actionPerformed` builds the popup from the connection's kernel specs; for a session it
 * shows the cached specs at once, then refreshes them on a pooled thread and swaps the entries on
 * the UI thread.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.execution.getJupyterServer
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookOfflineSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.ManagedJupyterServerNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.WithSession
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerPackageInstalling
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStartError
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped
import com.intellij.jupyter.core.jupyter.suggestRemovingConnection
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.JBFont
import java.awt.Component
import java.awt.Dimension
import java.io.IOException
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.SwingConstants

private val kernelStartingIcon: Icon = AllIcons.Nodes.Plugin
private val kernelIdleIcon: Icon = AllIcons.Debugger.Db_muted_disabled_breakpoint
private val kernelBusyIcon: Icon = AllIcons.Debugger.Db_muted_breakpoint
private val kernelErrorIcon: Icon = AllIcons.Debugger.Db_exception_breakpoint
private val kernelUnknownStateIcon: Icon = AllIcons.Nodes.Unknown
/**
 * Used for every state without a running server: offline notebooks, managed servers that are not
 * started, and plain sessions, which pass no server state.
 */
internal val serverNotConnected: Icon = AllIcons.Nodes.Pluginobsolete

/**
 * A null execution state gets the unknown icon, so a kernel that has not reported a state yet
 * still gets an icon.
 */
internal fun JupyterExecutionState?.getIcon(): Icon {
  return when (this) {
    null -> kernelUnknownStateIcon
    JupyterExecutionState.STARTING -> kernelStartingIcon
    JupyterExecutionState.IDLE -> kernelIdleIcon
    JupyterExecutionState.BUSY -> kernelBusyIcon
    JupyterExecutionState.ERROR -> kernelErrorIcon
  }
}

/**
 * Returns null when no server is resolved for the project and file; callers treat that as no popup
 * entries and a hidden button.
 */
fun getKernelSpecsForCurrentConnectionParameters(project: Project, virtualFile: VirtualFile?): List<JupyterKernelSpec>? = getJupyterServer(project, virtualFile)?.kernelSpecs

internal class JupyterKernelManagementAction : DumbAwareAction(), CustomComponentAction {
  /**
   * The returned button is later read back through `CustomComponentAction.COMPONENT_KEY` in
   * `actionPerformed` to anchor the popup, so the popup only works once this component exists.
   */
  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    val button = JupyterKernelManagementActionCreateCustomComponentButtonClosure(this, presentation, place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE)
    button.setHorizontalTextAlignment(SwingConstants.LEFT)
    button.font = JBFont.small()
    return button
  }

  /**
   * Chooses how the current kernel is found: from the notebook file itself, from offline settings,
   * or from a running session; entries for the first two are built synchronously.
   */
  private fun createPopupActionGroup(component: Component, project: Project, virtualFile: VirtualFile?): DefaultActionGroup {
    val jupyterRuntimeService = JupyterRuntimeService.getInstance(project)
    val runtimeSettings = virtualFile?.let { jupyterRuntimeService.getRuntime(it) }
    // No runtime yet, or no file: the check mark comes from the kernel spec saved in the backed
    // notebook, and stays off if the file is not backed.
    if (runtimeSettings == null) {
      val kernelSpecs = getKernelSpecsForCurrentConnectionParameters(project, virtualFile) ?: return DefaultActionGroup()
      val kernelSpec = virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }?.notebook?.kernelSpec
      return DefaultActionGroup(kernelSpecs.map {
        createActionForKernelSpec(it, kernelSpec?.name, virtualFile)
      }.toMutableList())
    }

    // This `when` is an expression, so its branches must cover every runtime settings subtype;
    // both session kinds are read through `WithSession`, and the cast throws if either stops
    // implementing it.
    return when (runtimeSettings) {
      is JupyterNotebookOfflineSettings -> {
        val kernelSpecs = getKernelSpecsForCurrentConnectionParameters(project, virtualFile) ?: return DefaultActionGroup()
        val currentKernelName = runtimeSettings.kernelSpec.name
        DefaultActionGroup(kernelSpecs.map {
          createActionForKernelSpec(it, currentKernelName, virtualFile)
        }.toMutableList())
      }
      is JupyterNotebookSessionSettings, is ManagedJupyterServerNotebookSessionSettings ->
        createActionGroupForSession(virtualFile, component, (runtimeSettings as WithSession).session)
    }
  }

  /**
   * The current kernel is matched by `name`, not by display name, so two specs sharing a display
   * name are still told apart.
   */
  private fun createActionForKernelSpec(kernelSpec: JupyterKernelSpec,
                                        currentKernelName: String?,
                                        virtualFile: VirtualFile?): AnAction =
    JupyterKernelManagementActionCreateActionForKernelSpecClosure(
      kernelSpec,
      currentKernelName == kernelSpec.name,
      virtualFile,
      kernelSpec.displayName,
    )

  /**
   * The three non-null branches differ only in where the spec and state come from; a plain
   * `JupyterNotebookSessionSettings` passes a null server state, so its icon is always
   * `serverNotConnected`.
   */
  override fun update(e: AnActionEvent) {
    val project = e.project ?: return

    val virtualFile = e.getVirtualFile()
    when (val runtimeSettings = e.getJupyterNotebookRuntimeSettings()) {
      null -> updatePresentationOffline(
        e,
        kernelSpecs = getKernelSpecsForCurrentConnectionParameters(project, virtualFile),
        kernelSpec = e.getJupyterVirtualFile()?.notebook?.kernelSpec,
      )
      is JupyterNotebookOfflineSettings -> updatePresentationOffline(
        e,
        kernelSpecs = getKernelSpecsForCurrentConnectionParameters(
          project,
          virtualFile
        ),
        kernelSpec = runtimeSettings.kernelSpec
      )
      is JupyterNotebookSessionSettings -> updatePresentationUsingSessionParameters(e, runtimeSettings.session, null)
      is ManagedJupyterServerNotebookSessionSettings -> updatePresentationUsingSessionParameters(
        e,
        runtimeSettings.session,
        runtimeSettings.jupyterServerExecution.state
      )
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Returns silently when the custom button was never created, for example when the action is
    // invoked outside a toolbar; a missing project fails on the `!!` below.
    val component = e.presentation.getClientProperty(CustomComponentAction.COMPONENT_KEY) ?: return
    val popup = JBPopupFactory.getInstance().createActionGroupPopup(
      null,
      createPopupActionGroup(component, e.project!!, e.getVirtualFile()),
      e.dataContext, null, true, null
    )
    popup.showUnderneathOf(component)
  }

  /**
   * `update` runs off the UI thread, so the server lookups it does do not block painting.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  companion object {
    private val LOG = Logger.getInstance(JupyterKernelManagementAction::class.java)
  }

  /**
   * A server whose kernel specs are still null yields an empty, mutable list, which the action
   * group accepts as-is.
   */
  private fun getActions(
    virtualFile: VirtualFile?,
    currentKernelName: String?,
    jupyterServer: JupyterServer
  ): MutableList<AnAction> {
    val kernelSpecs = jupyterServer.kernelSpecs
    return kernelSpecs?.map { createActionForKernelSpec(it, currentKernelName, virtualFile) }?.toMutableList() ?: mutableListOf()
  }

  /**
   * `updateKernelSpecs` may do network I/O, so it runs on a pooled thread; the new entries are
   * applied with `invokeLater` under the component's modality, so they land while the popup is
   * open.
   */
  private fun updateActionGroupAsync(
    component: Component,
    virtualFile: VirtualFile?,
    actionGroup: DefaultActionGroup,
    jupyterServer: JupyterServer,
    currentKernelName: String?
  ) {
    ApplicationManager.getApplication().executeOnPooledThread {
      // Read before the `try` so the `catch` block can still build connection settings from it.
      val connectionParameters = jupyterServer.connectionParameters
      try {
        jupyterServer.updateKernelSpecs()
        ApplicationManager.getApplication().invokeLater({
          // `removeAll` before `addAll` replaces the cached entries instead of appending
          // duplicates of every spec.
          actionGroup.removeAll()
          actionGroup.addAll(getActions(virtualFile, currentKernelName, jupyterServer))
        }, ModalityState.stateForComponent(component))
      }
      catch (e: IOException) {
        // Only unmanaged connections can be offered for removal; others are rethrown
        val settings = when (connectionParameters.ownership) {
          is JupyterConnectionParameters.Ownership.Managed -> null
          is JupyterConnectionParameters.Ownership.Unmanaged -> ConfiguredServerJupyterModuleConnectionSettings(
            connectionParameters.location.uri,
            connectionParameters.authHandler
          )
        } ?: throw e
        // Only reached for unmanaged connections; a managed one rethrows above, so its
        // `IOException` escapes the pooled task without this prompt or log line.
        suggestRemovingConnection(settings, false)
        LOG.warn("Unexpected exception for $settings", e)
      }
    }
  }

  /**
   * The group is returned at once with the server's cached specs; the refresh started here later
   * replaces its contents in place.
   */
  private fun createActionGroupForSession(virtualFile: VirtualFile?, component: Component, session: JupyterNotebookSession): DefaultActionGroup {
    val currentKernelName = session.kernelName
    val jupyterServer = JupyterServers.getInstance().getServer(session.connectionParameters)

    return DefaultActionGroup(getActions(virtualFile, currentKernelName, jupyterServer)).also {
      updateActionGroupAsync(component, virtualFile, it, jupyterServer, currentKernelName)
    }
  }

  /**
   * The button is shown only when there is something to switch to: a list of 1 spec hides it, and
   * so does null. With 3 specs it is shown, with the stored spec's name or the "not specified"
   * text.
   */
  private fun updatePresentationOffline(e: AnActionEvent, kernelSpecs: List<JupyterKernelSpec>?, kernelSpec: JupyterKernelSpec?) {
    e.presentation.setEnabledAndVisible(kernelSpecs != null && kernelSpecs.size > 1)
    e.presentation.text = kernelSpec?.displayName ?: JupyterBundle.message("jupyter.kernel.spec.not.specified")
    e.presentation.icon = serverNotConnected
  }

  private fun updatePresentationUsingSessionParameters(
    e: AnActionEvent,
    session: JupyterNotebookSession,
    state: JupyterServerState?,
  ) {
    // The same "more than one spec" rule as the offline path; returning early leaves text and icon
    // untouched, which does not matter while the button is hidden.
    val kernelSpecs = JupyterServers.getInstance().getServer(session.connectionParameters).kernelSpecs
    if (kernelSpecs == null || kernelSpecs.size <= 1) {
      e.presentation.setEnabledAndVisible(false)
      return
    }
    e.presentation.setEnabledAndVisible(true)
    e.presentation.text = session.kernelSpec.displayName
    // Only a started server consults the kernel's execution state; every other server state, or no
    // state, shows `serverNotConnected`. An unknown or missing client state falls to the unknown
    // icon through `getIcon`.
    e.presentation.icon = when (state) {
      JupyterServerFinished, JupyterServerStarting, JupyterServerStopped, JupyterServerPackageInstalling, is JupyterServerStartError, null -> serverNotConnected
      is JupyterServerStarted -> session.internalClient.executionState?.let { JupyterExecutionState.byValue(it.value) }.getIcon()
    }
  }
}

/**
 * Adds a down arrow to the text button to signal that clicking opens a popup.
 */
private class JupyterKernelManagementActionCreateCustomComponentButtonClosure(
  action: AnAction,
  presentation: Presentation,
  place: String,
  size: Dimension,
) : ActionButtonWithText(action, presentation, place, size) {
  override fun shallPaintDownArrow() = true
}

/**
 * One popup entry per kernel spec; the description and the check mark are fixed in `init` on the
 * template presentation, so a cached entry keeps its mark until the group is rebuilt.
 */
private class JupyterKernelManagementActionCreateActionForKernelSpecClosure(
  private val kernelSpec: JupyterKernelSpec,
  private val isKernelspecOfCurrentKernel: Boolean,
  private val virtualFile: VirtualFile?,
  text: String,
) : AnAction(text) {
  init {
    templatePresentation.description =
      JupyterBundle.message("action.JupyterKernelManagementAction.create.session.description", kernelSpec.displayName)
    if (isKernelspecOfCurrentKernel) {
      templatePresentation.icon = AllIcons.Actions.Checked
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Picking the kernel already in use does nothing, and so does a file that is not backed or an
    // event with no runtime service.
    if (isKernelspecOfCurrentKernel) return

    val runtimeService = e.getJupyterRuntimeService() ?: return
    val backedFile = virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) } ?: return
    // The switch runs in the background, so the popup closes without waiting for the kernel to
    // change.
    launchBackground { runtimeService.switchKernel(backedFile, kernelSpec) }
  }
}
