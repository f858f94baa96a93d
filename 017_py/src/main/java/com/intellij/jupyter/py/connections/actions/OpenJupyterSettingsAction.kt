/*
 * Lets the user open the Jupyter connection settings from a remote server node in the project view
 * or from an open notebook, and then binds the config they end up with to that notebook. Both
 * update() and actionPerformed() look for a config in the same order: first the selected server
 * node, then the notebook. After the settings dialog returns a config id, the config is looked up
 * again and, if the user agrees, stored for the notebook file. The editor then shows a balloon and
 * a background task is launched.
 */
package com.intellij.jupyter.py.connections.actions

import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle.message
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteServerNode
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.core.jupyter.ui.BalloonStyle
import com.intellij.jupyter.py.connections.JupyterConnectionSettings
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile

class OpenJupyterSettingsAction : DumbAwareAction() {

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // A selected server node takes precedence over the notebook's config; the config may be null
    // here, and its id, possibly null, is passed to the settings dialog.
    val config = getConfigForNode(e) ?: getConfigForFile(e)
    val newConfigId = JupyterConnectionSettings.open(project, config?.id)
    // Rebinding happens only when the dialog returns an id and the manager still knows a config
    // for it.
    if (newConfigId != null) {
      val config = JupyterConnectionSettingsManager.getInstance().getConfig(newConfigId)
      if (config != null) {
        updateSelectedForFile(e, config, project)
      }
    }
  }

  private fun updateSelectedForFile(e: AnActionEvent, config: JupyterServerConfig, project: Project) {
    val editor = e.notebookFile
    if (editor == null) return
    val file = editor.file

    // Files opened from a remote server keep their config; only other notebooks get the chosen
    // config.
    if (file is JupyterRemoteVirtualFile) return

    if (askUserConfirmation(project, file, config)) {
      JupyterConnectionSettingsManager.getInstance().setConfigForFile(file, config)
      val editors = FileEditorManager.getInstance(project).getAllEditors(file)
      // Only the first editor for the file is checked; if it is not a JupyterFileEditor, the
      // balloon and the background launch are skipped, although the config has already been
      // stored.
      val jupyterEditorPart = editors.firstOrNull() as? JupyterFileEditor ?: return
      jupyterEditorPart.showServerBalloon(JupyterRemoteBundle.message("connection.settings.changed"), BalloonStyle.INFO)
      JupyterConnectionSettingsManager.getInstance().setConfigForFile(file, config)
      // Runs in the background with the project and the notebook editor, after the new config has
      // been stored.
      launchBackground(JupyterServerChooserActionCreatePopupActionGroupSelectConnectionActionsClosure1x1x1(project, editor))
    }
  }

  override fun update(e: AnActionEvent) {
    val config = getConfigForNode(e) ?: getConfigForFile(e)
    // The action is hidden and disabled unless a server config can be found from a selected node
    // or from the current notebook.
    e.presentation.setEnabledAndVisible(config != null)
  }

  private fun askUserConfirmation(project: Project, virtualFile: VirtualFile, config: JupyterServerConfig): Boolean {
    val mediator = JupyterExecutionManager.getInstance(project, virtualFile)
    // Each early return of true applies the change without asking: there is no session, the
    // session has no config, the manager no longer knows that config, or the ids match.
    val session = mediator.session ?: return true
    val existingConnectionConfig = session.connectionParameters.config ?: return true
    if (JupyterConnectionSettingsManager.getInstance().getConfig(existingConnectionConfig.id) == null) return true
    if (config.id == existingConnectionConfig.id) return true
    // Gives true only when the user presses OK; Cancel or closing the dialog gives false.
    val isOk = Messages.showOkCancelDialog(project,
                                           message("change.jupyter.config.dialog.confirm.after.apply.message", config.name, existingConnectionConfig.name),
                                           message("change.jupyter.config.dialog.confirm.title"),
                                           message("change.jupyter.config.dialog.confirm.after.apply.ok"),
                                           message("change.jupyter.config.dialog.confirm.after.apply.cancel"),
                                           Messages.getQuestionIcon()
    ) == Messages.OK
    return isOk
  }

  private fun getConfigForNode(e: AnActionEvent): JupyterServerConfig? {
    val selectedFiles = e.getData(CommonDataKeys.NAVIGATABLE_ARRAY) ?: return null


    val node: JupyterRemoteServerNode? =
      selectedFiles.map { it as? JupyterRemoteServerNode }.firstOrNull { it != null }
    val remotePath = node?.remotePath ?: return null
    var authority = remotePath.authority
    // The config is found by the authority part of the node's remote path.
    val config = JupyterConnectionSettingsManager.getInstance().getConnectionSettingsForAuthority(authority)
    return config
  }

  private fun getConfigForFile(e: AnActionEvent): JupyterServerConfig? {
    val project = e.project ?: return null
    val file = e.notebookFile
    // When no notebook is found, null is passed as the file to the lookup.
    return JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFile(file?.file, project)
  }

  companion object {
    const val ID = "OpenJupyterSettingsAction"
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // update() runs on a background thread, so both config lookups it makes run there too.
    return ActionUpdateThread.BGT
  }

}
