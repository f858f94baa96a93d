/*
 * Toolbar group that, in PyCharm only, hides the run-configuration actions while a notebook editor
 * is selected, unless the user setting asks to keep them.
 */
package com.intellij.jupyter.py.actions

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAware
import com.intellij.util.PlatformUtils

internal class JupyterRunToolbarMainActionGroup : DefaultActionGroup(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(event: AnActionEvent) {
    // Outside PyCharm, the presentation is left as the framework set it.
    if (!PlatformUtils.isPyCharm()) return

    val editor = event.project?.let { FileEditorManager.getInstance(it).selectedTextEditor }

    val isJupyterFileOpened = editor?.isJupyter ?: false
    val showRunActionsEnabled = JupyterSettings.getInstance().showRunConfigurationActionsGroup

    // The group is hidden only when a notebook is selected and the setting is off. With no
    // project, no selected editor, or a non-notebook file, it stays shown.
    event.presentation.isEnabledAndVisible = !isJupyterFileOpened || showRunActionsEnabled
  }
}
