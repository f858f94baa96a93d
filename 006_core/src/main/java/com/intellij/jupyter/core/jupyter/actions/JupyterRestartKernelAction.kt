/*
 * Restarts the Jupyter kernel of the notebook in the current editor. update runs on a background
 * thread and lets checkKernelAvailable decide enablement first. When the file editor's
 * dependencies are out of date, it adds an information badge to the icon and appends the status
 * message to the text. actionPerformed finds the Jupyter editor in the data context and asks it to
 * restart the kernel.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.JupyterNotebookDependencies
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.intellij.ui.BadgeDotProvider
import com.intellij.ui.BadgeIcon
import com.intellij.util.ui.JBUI
import java.lang.invoke.MethodHandles

open class JupyterRestartKernelAction : AnAction(), DumbAware {
  companion object {
    val LOG: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    e.checkKernelAvailable()
    e.presentation.icon = JupyterCoreIcons.RestartKernel
    // A disabled action keeps the plain icon and default text.
    if (!e.presentation.isEnabled) {
      return
    }

    val fileEditor = e.getData(PlatformDataKeys.FILE_EDITOR) ?: return
    val dependenciesStatus = JupyterNotebookDependencies.getStatus(fileEditor)
    // Statuses other than UpToDate and NotUpToDate also leave the presentation unchanged.
    if (dependenciesStatus == JupyterNotebookDependencies.Status.UpToDate) {
      return
    }

    if (dependenciesStatus is JupyterNotebookDependencies.Status.NotUpToDate) {
      e.presentation.icon = BadgeIcon(JupyterCoreIcons.RestartKernel, JBUI.CurrentTheme.IconBadge.INFORMATION, badgeDotProvider())
      // The two line breaks put the dependency message below the action name.
      e.presentation.text = JupyterBundle.message("action.JupyterRestartKernelAction.text") + "<br><br>" + dependenciesStatus.message
      return
    }
  }

  // Badge dot mirrored to the opposite horizontal position of the default one
  private fun badgeDotProvider(): BadgeDotProvider {
    val defaultX = BadgeDotProvider().x
    // For example, a default x of 0.8 gives 0.2.
    return BadgeDotProvider(1 - defaultX)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val dataContext = e.dataContext
    // Without a Jupyter editor in the context, the action does nothing.
    val jupyterEditor = dataContext.getJupyterEditor() ?: return
    jupyterEditor.restartKernelAndLaunchAction()
  }
}
