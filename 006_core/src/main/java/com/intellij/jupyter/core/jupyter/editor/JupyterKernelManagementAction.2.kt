package com.intellij.jupyter.core.jupyter.editor

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.suggestRemovingConnection
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookOfflineSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.ManagedJupyterServerNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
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
import java.io.IOException

import javax.swing.JComponent
import javax.swing.SwingConstants

class JupyterKernelManagementAction : DumbAwareAction(), CustomComponentAction {

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    val size = ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE
    return object : ActionButtonWithText(this, presentation, place, size) {
      /**
       * Always draws the drop-down arrow to signal that clicking opens a kernel selection popup.
       */
      override fun shallPaintDownArrow() = true
    }.apply {
      horizontalTextAlignment = SwingConstants.LEFT
      // Small font with left-aligned text keeps long kernel display names compact in the toolbar.
      font = JBFont.small()
    }
  }

  private fun createPopupActionGroup(component: Component, project: Project, virtualFile: VirtualFile?): DefaultActionGroup {
    val service = JupyterRuntimeService.getInstance(project)
    // Without a file there is no runtime, so the null branch also covers a missing file; kernel
    // specs then come from the current connection parameters alone.
    when (val runtime = virtualFile?.let(service::getRuntime)) {
      null -> {
        val kernelSpecs = getKernelSpecsForCurrentConnectionParameters(project, virtualFile)
                          ?: return DefaultActionGroup()
        val jupyterVirtualFile = virtualFile?.let(BackedNotebookVirtualFile::takeIfBacked)
        // The checkmark is placed on the kernel recorded in the notebook metadata, since no
        // runtime exists to report an active kernel.
        val currentKernelName = jupyterVirtualFile?.notebook?.kernelSpec?.name
        val actions = kernelSpecs.map {
          createActionForKernelSpec(it, currentKernelName, virtualFile)
        }.toMutableList()
        return DefaultActionGroup(actions)
      }
      else -> return runtime.accept(object : JupyterNotebookRuntimeSettings.Visitor<DefaultActionGroup> {
        override fun visit(settings: JupyterNotebookOfflineSettings): DefaultActionGroup {
          val kernelSpecs = getKernelSpecsForCurrentConnectionParameters(project, virtualFile)
                            ?: return DefaultActionGroup()
          val actions = kernelSpecs.map {
            // For offline settings the checked kernel is the one stored in the settings, not in
            // the notebook file.
            createActionForKernelSpec(it, settings.kernelSpec.name, virtualFile)
          }.toMutableList()
          return DefaultActionGroup(actions)
        }

        override fun visit(settings: JupyterNotebookSessionSettings): DefaultActionGroup {
          return createActionGroupForSession(settings.session)
        }

        override fun visit(settings: ManagedJupyterServerNotebookSessionSettings): DefaultActionGroup {
          return createActionGroupForSession(settings.session)
        }

        private fun createActionGroupForSession(session: JupyterNotebookSession): DefaultActionGroup {
          val currentKernelName = session.kernelName
          val server = session.jupyterServer
          val actions = getActions(currentKernelName, server)
          val actionGroup = DefaultActionGroup(actions)
          // The group is returned at once with whatever specs the server already has cached,
          // possibly none, and is filled in later when the background refresh completes.
          updateActionGroupAsync(actionGroup, server, currentKernelName)
          return actionGroup
        }

        private fun getActions(currentKernelName: String, jupyterServer: JupyterServer): MutableList<AnAction> {
          val kernelSpecs = jupyterServer.kernelSpecs
          return if (kernelSpecs != null) {
            kernelSpecs.map {
              createActionForKernelSpec(it, currentKernelName, virtualFile)
            }.toMutableList()
          } else {
            // A server that has not loaded kernel specs yet yields an empty list, which the async
            // refresh may later replace.
            mutableListOf()
          }
        }

        // Refreshes kernel specs on a pooled thread and rebuilds the group once they arrive
        private fun updateActionGroupAsync(actionGroup: DefaultActionGroup, jupyterServer: JupyterServer,
                                           currentKernelName: String) {
          val application = ApplicationManager.getApplication()
          application.executeOnPooledThread {
            // Read before the refresh so the catch block can still classify the server by
            // ownership if updateKernelSpecs fails.
            val connectionParameters = jupyterServer.connectionParameters
            try {
              jupyterServer.updateKernelSpecs()
              // The rebuild is posted back to the UI thread with the popup component's modality,
              // so it still runs while the modal popup is open; removeAll before addAll keeps
              // stale entries from appearing alongside the refreshed ones.
              ApplicationManager.getApplication().invokeLater({
                                                                actionGroup.removeAll()
                                                                actionGroup.addAll(this.getActions(currentKernelName, jupyterServer))
                                                              }, ModalityState.stateForComponent(component))
            }
            catch (e: IOException) {
              // Only unmanaged servers can be suggested for removal; otherwise the error is rethrown
              val settings = when (connectionParameters.ownership) {
                is JupyterConnectionParameters.Ownership.Managed -> null
                is JupyterConnectionParameters.Ownership.Unmanaged ->
                  ConfiguredServerJupyterModuleConnectionSettings(connectionParameters.location.uri,
                                                                  connectionParameters.authHandler)
              } ?: throw e
              // The warning is logged only after the user is offered to drop the unmanaged
              // connection; managed servers never reach here because the IOException is rethrown.
              suggestRemovingConnection(settings, false)
              LOG.warn("Unexpected exception for $settings", e)
            }
          }
        }
      })
    }
  }

  internal fun createActionForKernelSpec(kernelSpec: JupyterKernelSpec, currentKernelName: String?, virtualFile: VirtualFile?): AnAction {
    return object : AnAction(kernelSpec.displayName) {
      /**
       * Computed once at construction, so the checkmark reflects the kernel at the moment the
       * popup was built.
       */
      private val isKernelspecOfCurrentKernel = currentKernelName == kernelSpec.name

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
        // Choosing the already-active kernel does nothing, avoiding a needless kernel switch.
        if (isKernelspecOfCurrentKernel) return

        val runtimeService = getJupyterRuntimeService(e) ?: return
        // Switching needs a target file; popups built without one produce inert entries.
        if (virtualFile == null) return
        runtimeService.switchKernel(virtualFile, kernelSpec)
      }

    }
  }

  override fun update(e: AnActionEvent) {
    val project = e.project ?: return
    val virtualFile = getVirtualFile(e)
    val runtimeSettings = getJupyterNotebookRuntimeSettings(e)
    if (runtimeSettings == null) {
      val kernelSpecs = getKernelSpecsForCurrentConnectionParameters(project, virtualFile)
      val kernelSpec = getJupyterVirtualFile(e)?.notebook?.kernelSpec
      e.presentation.apply {
        text = kernelSpec?.displayName ?: JupyterBundle.message("jupyter.kernel.spec.not.specified")
        // Enabled only when at least one kernel spec is available; null or empty specs disable the
        // button.
        isEnabled = kernelSpecs?.isNotEmpty() == true
        // With no runtime settings the notebook has no live connection, so the disconnected icon
        // is always used here.
        icon = serverNotConnected
      }
    } else {
      runtimeSettings.accept(JupyterKernelManagementActionUpdateClosure(project, virtualFile, e))
    }
  }


  override fun actionPerformed(e: AnActionEvent) {
    // The popup is anchored to the toolbar button; if the action was invoked without its custom
    // component there is nowhere to show it, so nothing happens.
    val component = e.presentation.getClientProperty(CustomComponentAction.COMPONENT_KEY) as? JComponent ?: return
    JBPopupFactory
      .getInstance()
      .createActionGroupPopup(null,
                              createPopupActionGroup(component, e.project!!, getVirtualFile(e)),
                              e.dataContext,
                              null,
                              true,
                              null)
      .showUnderneathOf(component)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  companion object {
    internal val LOG = Logger.getInstance(JupyterKernelManagementAction::class.java)
  }
}
