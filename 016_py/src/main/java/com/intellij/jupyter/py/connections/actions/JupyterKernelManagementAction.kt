/*
 * Builds a popup group that lists the kernel specs the current notebook can switch to and performs
 * the switch. Both getChildren and update take the selected kernel from the live session first and
 * fall back to the spec stored in the notebook, then merge it with the kernels cached for the
 * notebook's configured server. Each child entry asks for confirmation, then in the background
 * stops the running execution and writes the chosen spec into the notebook. update hides the group
 * unless the notebook uses the Python dialect and more than one distinct choice exists.
 */
package com.intellij.jupyter.py.connections.actions

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

@Suppress("UnstableApiUsage")
class JupyterKernelManagementAction : DefaultActionGroup(), DumbAware, ActionRemoteBehaviorSpecification.BackendOnly {
  init {
    // Without this the platform would grey out the group whenever getChildren returns nothing, for
    // example before a server's kernels are cached.
    templatePresentation.isDisableGroupIfEmpty = false
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    e ?: return emptyArray()
    val project = e.project ?: return emptyArray()
    val virtualFile = e.dataContext.getNotebookFile() ?: return emptyArray()
    val notebookSession = JupyterExecutionManager.getInstance(project, virtualFile).session
    // Preferring the session's spec puts the check mark on the kernel that is actually running
    // rather than the one last saved.
    val selectedKernelSpec = notebookSession?.kernelSpec ?: virtualFile.notebookOrNull?.kernelSpec
    val availableKernels = getAvailableKernels(project, virtualFile, selectedKernelSpec)
    val actions = availableKernels.map { kernelSpec ->
      val icon = if (selectedKernelSpec?.name == kernelSpec.name) AllIcons.Actions.Checked else null
      DumbAwareAction.create(kernelSpec.displayName, icon) {
        // Picking the entry that is already selected is a no-op, so no dialog and no restart
        // happen.
        if (selectedKernelSpec?.name == kernelSpec.name) {
          return@create
        }
        val isOk = Messages.showOkCancelDialog(project, JupyterRemoteBundle.message("change.jupyter.kernel.dialog.confirm.message", kernelSpec.name),
                                               JupyterRemoteBundle.message("change.jupyter.kernel.dialog.confirm.title"),
                                               Messages.getOkButton(),
                                               Messages.getCancelButton(),
                                               Messages.getQuestionIcon()
        ) == Messages.OK
        if (!isOk) {
          return@create
        }
        launchBackground {
          try {
            val execution = JupyterExecutionManager.getInstance(project, virtualFile)
            // The running execution is stopped before the spec changes, so the notebook never
            // keeps a live kernel that no longer matches its stored spec.
            execution.killExecution()
            virtualFile.notebook.kernelSpec = kernelSpec
          }
          catch (t: Throwable) {
            // Failures in the background job are shown and logged rather than thrown, since
            // nothing on this path could catch them.
            JupyterNotification.displayAndLogError(project, t)
          }
        }
      }
    }

    return actions.toTypedArray()
  }

  private fun getAvailableKernels(project: Project,
                                  virtualFile: BackedNotebookVirtualFile,
                                  selectedKernelSpec: JupyterKernelSpec?): List<JupyterKernelSpec> {
    val connectionParameters = JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(virtualFile.file, project)
      .getConnectionParameters(project, virtualFile.file)
    val serverKernels = connectionParameters?.let { JupyterServers.getInstance().getCachedServer(it) }?.kernels
                        ?: emptyList()
    // The selected spec is appended so it is listed even when no server is cached or the server
    // lacks it; distinctBy keeps the first entry per name. For example, server [py3, r] with
    // selected py3 gives [py3, r], and no cached server with selected py3 gives [py3].
    return (serverKernels + listOfNotNull(selectedKernelSpec)).distinctBy { it.name }
  }

  override fun update(e: AnActionEvent) {
    // Starting hidden means every early return below leaves the group hidden.
    e.presentation.isEnabledAndVisible = false
    val virtualFile = e.dataContext.getNotebookFile() ?: return
    val project = e.project ?: return
    val jupyterNotebook = virtualFile.notebook
    if (jupyterNotebook.language != JupyterPyDialect) return

    val notebookSession = JupyterExecutionManager.getInstance(project, virtualFile).session
    val kernelSpec = notebookSession?.kernelSpec ?: jupyterNotebook.kernelSpec
    val allKernels = getAvailableKernels(project, virtualFile, kernelSpec)
    // kernelSpec is added once more, possibly as null, before counting distinct entries. For
    // example, with no kernel selected and a server offering one kernel k, the list becomes [k,
    // null], two entries, so the group is shown.
    e.presentation.isEnabledAndVisible = (allKernels + kernelSpec).distinct().size > 1
    // When no kernel is known, the label is filled with an empty display name.
    e.presentation.text = JupyterRemoteBundle.message("action.JupyterKernelManagementAction.text", kernelSpec?.displayName ?: "")
    e.presentation.description = JupyterRemoteBundle.message("action.JupyterKernelManagementAction.description")
  }

  @Suppress("OVERRIDE_DEPRECATION")
  override fun getActionUpdateThread(): ActionUpdateThread {
    // Both update and getChildren read sessions and connection settings, and they run on a
    // background thread instead of the UI thread.
    return ActionUpdateThread.BGT
  }
}
